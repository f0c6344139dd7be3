/*
 * Stand-in for the fleet backend's database and business rules: the in-memory state of the
 * stand-in server, seeded from stubs/server/seed.json (or the file named by -Dfleet.seed). It holds
 * accounts with passwords and tokens, the enterprise, vehicles, routes, tasks with their
 * state records, messages, alarms, repairs, feedback and stored files. Seed times are relative to
 * loading ("now-25m", "month+2h", "prev+1d"), so month lists and live positions hold whenever the
 * server runs. Positions, GPS points, mileage and video segments come from drives: the seeded
 * movements plus every transport (state 3) and return (state 9) leg of a task along its route.
 * Tasks the app cannot move (0 at the station, 4 at the site) move on by this store's clock;
 * tick() and advanceClock() move them without waiting. Callers synchronize on the store.
 */
package com.jaltelio.stubserver;

import com.google.gson.Gson;

import java.awt.image.BufferedImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;


public class Store {

    // ---- seeded entities: JSON keys = field names; transient fields are worked out at load ----

    public static class Config {
        public int stationDelaySec = 60, siteDelaySec = 90, arriveRadiusM = 500, gpsIntervalSec = 30, videoSegmentMin = 15;
        public int overSpeedKmh = 60, clipSec = 30;
    }

    public static class Enterprise {
        public int enterpriseId;
        public String enterpriseName = "", code = "", businessNo = "", districtFullSpell = "", gaoDeX, gaoDeY;
    }

    public static class Account {
        public int operId, enterpriseId, vehicleId;
        public String loginName, password, nickname = "", phone = "", alias = "";
        public boolean iSIdPhoto, isDriverLicense, isSeniority;
        public String buildUnit = "", businessNo = "", siteName = "", siteAddress = "", siteBusinessNo = "";
        public List<String> tokens = new ArrayList<String>();
    }

    public static class Vehicle {
        public int vehicleId, enterpriseId, type, channelNumber = 4, isEnableVideo = 1, vehicleState = 1;
        public String deviceNo, plateNo = "", selfNo = "", vehicleTypeStr = "", plateColor = "2", plateColorStr = "黄色";
        public String emissionStandard = "6", emissionStandardStr = "国六", transportCapacity = "", netTime = "", serviceEndDate = "";
        public String deviceServiceEndDate = "", serviceStatus = "正常", qrCode = "", stopRemark = "", channelNames = "前,后,左,右";
        public String remainingOil, oilPercentage, lastReceive = "now-5s";
        public double lng, lat, direction;
        public int acc, drumStatus, alarmStatus, isHalt, location = 1;
        public boolean online = true;
        public transient long lastReceiveAt;
    }

    public static class Route {
        public String id, type = "1", routeNo = "", routeName = "", departureName = "", siteName = "", siteId = "";
        public String mileage, remark = "", created = "now-30d";
        public int timeConsum = 40, enterpriseId;
        public double[][] path;
        public transient long createdAt;
    }

    public static class Task {
        public String taskNo, orderNo, routeId;
        public int id, operId, vehicleId, siteResult = 5;
        public String siteName = "", siteAddress = "", contactPhone = "", buildUnit = "", construcLocation = "", construcType = "";
        public String grade = "", imperviousLevel = "", taskCubeCount = "", costsNum = "0", vehicleCubeWeigh = "", vehicleWeigh = "";
        public String remark = "", created = "now", construcTime, loadTime, fieldName = "", assignField = "1号";
        public String signer = "", signerPhone = "", rejectReason = "";
        public List<String> documents = new ArrayList<String>();
        public List<List<String>> history = new ArrayList<List<String>>();
        public transient int state = -1, siteFinishState = -1;
        public transient long openTime, updateTime, createTime, construcAt, loadAt;
        public transient List<Rec> records = new ArrayList<Rec>();
    }

    /** One task state record (time node), open while end == 0. */
    public static class Rec {
        public int id, currentState;
        public long start, end;
        public String nickName = "", phone = "", reason = "", remark = "";
    }

    public static class Message {
        public String id, content = "", remark = "", date;
        public int operId, type, readState;
        public transient long at;
    }

    public static class VehicleAlarm {
        public int vehicleId;
        public String type, typeName = "", begin, duration = "", overSpeed = "0", address = "";
        public transient long at;
    }

    public static class AdasType {
        public int id;
        public String alarmSystemCode, alarmSystemName, alarmTypeCode, alarmTypeName;
    }

    public static class AdasAlarm {
        public String id, alarmNumStr, systemCode, typeCode, time, speed = "0", location = "", direction = "";
        public int vehicleId;
        public double lng, lat;
        public List<Attachment> files = new ArrayList<Attachment>();
        public transient long at;
    }

    public static class Attachment {
        public int type;
        public String file;
    }

    public static class Repair {
        public int id, operId, mainState = 1;
        public String equipmentNo = "", issueDescription = "", contacts = "", contactPhone = "", created = "now";
        public transient long at;
    }

    /** A drive along a path: start and end pace it; cut is when it really stopped (a newer drive began). */
    public static class Move {
        public String deviceNo, from, to, routeId, startName = "", endName = "";
        public boolean reverse, loaded;
        public double[][] path;
        public transient long start, end, cut;
    }

    public static class Version {
        public int version = 2, isForce;
        public String apkFile = "driver_client_new.apk", content = "";
    }

    public static class FileEntry {
        public final String contentType;
        public final byte[] data;

        FileEntry(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    // ---- state ----

    public Config config = new Config();
    public Version version = new Version();
    public List<Enterprise> enterprises = new ArrayList<Enterprise>();
    public List<Account> accounts = new ArrayList<Account>();
    public List<Vehicle> vehicles = new ArrayList<Vehicle>();
    public List<Route> routes = new ArrayList<Route>();
    public List<Task> tasks = new ArrayList<Task>();
    public List<Message> messages = new ArrayList<Message>();
    public List<VehicleAlarm> vehicleAlarms = new ArrayList<VehicleAlarm>();
    public List<AdasType> adasTypes = new ArrayList<AdasType>();
    public List<AdasAlarm> adasAlarms = new ArrayList<AdasAlarm>();
    public List<Repair> repairs = new ArrayList<Repair>();
    public List<Move> movements = new ArrayList<Move>();
    public transient List<Map<String, Object>> feedback = new ArrayList<Map<String, Object>>();
    public transient Map<String, FileEntry> files = new LinkedHashMap<String, FileEntry>();
    /** Video sessions: "deviceNo/channel" -> started | playing | paused | live. */
    public transient Map<String, String> videoSessions = new LinkedHashMap<String, String>();
    /** Server root, "http://127.0.0.1:PORT/", set by FleetServer once bound. */
    public transient String baseUrl = "http://127.0.0.1/";

    private transient long clockOffset, loadNow = System.currentTimeMillis();
    private transient int seq = 1000;
    private final transient SecureRandom random = new SecureRandom();

    /** Reads -Dfleet.seed, else stubs/server/seed.json under the working directory. */
    public static Store load() throws IOException {
        String p = System.getProperty("fleet.seed");
        try (Reader r = Files.newBufferedReader(Paths.get(p != null && !p.isEmpty() ? p : "stubs/server/seed.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(r, Store.class).init();
        }
    }

    private Store init() {
        for (Task t : tasks) seq = Math.max(seq, t.id);
        for (Vehicle v : vehicles) v.lastReceiveAt = time(v.lastReceive);
        for (Route r : routes) {
            r.createdAt = time(r.created);
            if (r.mileage == null || r.mileage.isEmpty()) r.mileage = km(length(r.path));
        }
        for (Task t : tasks) {
            t.createTime = t.updateTime = time(t.created);
            t.construcAt = time(t.construcTime);
            t.loadAt = time(t.loadTime);
            t.id = t.id != 0 ? t.id : ++seq;
            for (List<String> h : t.history) {
                long at = time(h.get(1));
                t.openTime = t.openTime != 0 ? t.openTime : at;
                moveTo(t, Integer.parseInt(h.get(0).trim()), at);
            }
            for (String d : t.documents) putSeedFile(d);
        }
        for (Message m : messages) m.at = time(m.date);
        for (VehicleAlarm a : vehicleAlarms) a.at = time(a.begin);
        for (Repair r : repairs) r.at = time(r.created);
        for (AdasAlarm a : adasAlarms) {
            a.at = time(a.time);
            for (Attachment f : a.files) putSeedFile(f.file);
        }
        for (Move m : movements) {
            m.start = time(m.from);
            m.end = time(m.to);
            m.path = m.path != null ? m.path : routePath(route(m.routeId), m.reverse);
        }
        putSeedFile(version.apkFile);
        return this;
    }

    // ---- clock ----

    public long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** Moves the store's clock by the given milliseconds and applies what falls due. */
    public synchronized void advanceClock(long millis) {
        clockOffset += millis;
        advance();
    }

    /** Moves every task waiting on the station (0) or the site (4) one step now; returns how many moved. */
    public synchronized int tick() {
        int n = 0;
        for (Task t : tasks) if (waitStep(t, true)) n++;
        return n;
    }

    /** Applies the time-driven transitions whose time has come (at the time they fell due). */
    public synchronized void advance() {
        for (Task t : tasks) waitStep(t, false);
    }

    private boolean waitStep(Task t, boolean force) {
        boolean station = t.openTime != 0 && t.state == 0;
        if (!station && t.state != 4) return false;
        long due = t.updateTime + (station ? config.stationDelaySec : config.siteDelaySec) * 1000L;
        if (!force && now() < due) return false;
        long at = force ? now() : due;
        int next = station ? 1 : t.siteResult == 6 || t.siteResult == 7 ? t.siteResult : 5;
        moveTo(t, next, at);
        if (!station) addMessage(t.operId, 26, "任务" + t.taskNo + "：工地" + STATE_NAMES[next + 1], t.taskNo, at);
        return true;
    }

    // ---- times ----

    private static final Pattern TERM = Pattern.compile("([+-]?)\\s*(\\d+)\\s*([smhd])");

    /**
     * "now-25m", "today-1d+9h30m", "month+2h", "prev+1d" or "yyyy-MM-dd HH:mm:ss"; "" gives 0. An
     * unsigned term keeps the sign before it. Anchors: now; today (00:00); month (08:00 on the day
     * a third into the passed part of this month); prev (the 11th of last month, 08:00).
     */
    public long time(String expr) {
        if (expr == null || expr.trim().isEmpty()) return 0;
        String s = expr.trim();
        int i = 0;
        while (i < s.length() && Character.isLetter(s.charAt(i))) i++;
        String anchor = s.substring(0, i);
        if (anchor.isEmpty()) return parseTime(s);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(anchor.equals("now") ? loadNow : day(loadNow));
        if (anchor.equals("month") || anchor.equals("prev")) {
            c.set(Calendar.DAY_OF_MONTH, 1);
            long monthStart = c.getTimeInMillis(), third = monthStart + (loadNow - monthStart) / 3;
            if (anchor.equals("prev")) c.add(Calendar.MONTH, -1);
            else c.setTimeInMillis(loadNow - monthStart >= 3 * 86400000L ? day(third) : third / 60000 * 60000 - 8 * 3600000L);
            if (anchor.equals("prev")) c.set(Calendar.DAY_OF_MONTH, 11);
            c.add(Calendar.HOUR_OF_DAY, 8);
        } else if (!anchor.equals("now") && !anchor.equals("today")) {
            throw new IllegalArgumentException("unknown time anchor: " + expr);
        }
        long base = c.getTimeInMillis();
        Matcher m = TERM.matcher(s.substring(i));
        boolean minus = false;
        while (m.find()) {
            if (!m.group(1).isEmpty()) minus = m.group(1).equals("-");
            char u = m.group(3).charAt(0);
            long unit = u == 's' ? 1000L : u == 'm' ? 60000L : u == 'h' ? 3600000L : 86400000L;
            base += (minus ? -1 : 1) * Long.parseLong(m.group(2)) * unit;
        }
        return base;
    }

    /** Midnight of the day of ms. */
    public static long day(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static String fmt(long ms) {
        return ms == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ms);
    }

    public static String fmtShort(long ms) {
        return new SimpleDateFormat("yyMMddHHmmss").format(ms);
    }

    /** Parses yyyy-MM-dd HH:mm:ss (also HH:mm, a date, or yyMMddHHmmss); -1 when unreadable. */
    public static long parseTime(String s) {
        s = s == null ? "" : s.trim();
        for (String p : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyMMddHHmmss", "yyyy-MM-dd"}) {
            if (p.startsWith("yyMM") && !s.matches("\\d{12}")) continue;
            SimpleDateFormat f = new SimpleDateFormat(p);
            f.setLenient(false);
            try {
                return f.parse(s).getTime();
            } catch (ParseException ignored) {
                // next pattern
            }
        }
        return -1;
    }

    public static String minutesText(long ms) {
        long min = Math.max(0, ms) / 60000;
        return min >= 60 ? (min / 60) + "小时" + (min % 60) + "分" : min + "分钟";
    }

    public static String km(double meters) {
        return String.format(Locale.ROOT, "%.1f", meters / 1000.0);
    }

    // ---- lookups ----

    private static <T> T find(List<T> list, Predicate<T> p) {
        for (T t : list) if (p.test(t)) return t;
        return null;
    }

    public synchronized Account account(String loginName) {
        return find(accounts, a -> a.loginName.equals(loginName));
    }

    public synchronized Account accountById(int operId) {
        return find(accounts, a -> a.operId == operId);
    }

    /** The driver who has the vehicle bound, or null. */
    public synchronized Account driverOf(int vehicleId) {
        return find(accounts, a -> vehicleId != 0 && a.vehicleId == vehicleId);
    }

    public synchronized Enterprise enterprise(int id) {
        Enterprise e = find(enterprises, x -> x.enterpriseId == id);
        return e != null ? e : new Enterprise();
    }

    public synchronized Vehicle vehicle(int id) {
        return find(vehicles, v -> v.vehicleId == id);
    }

    public synchronized Vehicle vehicleByDevice(String deviceNo) {
        return find(vehicles, v -> v.deviceNo.equals(deviceNo));
    }

    /** The vehicle whose QR payload (O6 qrUrl) this is. */
    public synchronized Vehicle vehicleByQr(String payload) {
        return find(vehicles, v -> !v.qrCode.isEmpty() && payload != null && v.qrCode.equals(payload.trim()));
    }

    public synchronized Route route(String id) {
        return find(routes, r -> r.id.equals(id));
    }

    public synchronized Task task(String taskNo) {
        return find(tasks, t -> t.taskNo.equals(taskNo));
    }

    /** The vehicle's running task: started, not finished (10) or terminated (7), latest start first. */
    public synchronized Task currentTask(int vehicleId) {
        Task best = null;
        for (Task t : tasks) {
            if (t.vehicleId == vehicleId && t.openTime != 0 && t.state != 7 && t.state != 10
                    && (best == null || t.openTime > best.openTime)) best = t;
        }
        return best;
    }

    // ---- tokens ----

    /** Issues a new random token and keeps it with the account. */
    public synchronized String issueToken(Account a) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder(a.operId + "-");
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        a.tokens.add(sb.toString());
        return sb.toString();
    }

    /** The account holding the token, or null. */
    public synchronized Account accountByToken(String token) {
        return token == null || token.isEmpty() ? null : find(accounts, a -> a.tokens.contains(token));
    }

    /** Stores the new password and drops every token of the account. */
    public synchronized void changePassword(Account a, String newPwd) {
        a.password = newPwd;
        a.tokens.clear();
    }

    // ---- tasks ----

    /** Names of the states -1..10 (index state + 1). */
    public static final String[] STATE_NAMES = {"未开始", "生产中", "待装料", "装料中", "运输中", "已送达", "已签收", "已拒收", "已终止",
        "卸料中", "返程", "已完成"};

    /** Closes the open record at {@code at}, opens one for {@code state} and updates the task. */
    public synchronized void moveTo(Task t, int state, long at) {
        if (!t.records.isEmpty() && t.records.get(t.records.size() - 1).end == 0) t.records.get(t.records.size() - 1).end = at;
        Rec r = new Rec();
        r.id = ++seq;
        r.currentState = state;
        r.start = at;
        if (state == 7 || state == 10) r.end = at;
        if (state >= 5 && state <= 7) {
            r.nickName = t.signer;
            r.phone = t.signerPhone;
            if (state != 5) r.reason = t.rejectReason;
        }
        t.records.add(r);
        if (state == 1 && t.fieldName.isEmpty()) t.fieldName = t.assignField;
        t.state = state;
        if (state <= 7) t.siteFinishState = state;
        t.updateTime = at;
    }

    /**
     * The driver's slide (O12): -1 starts an unstarted task (openTime = now, state 0), then 1→2,
     * 2→3, 3→4, 5→8, 6→9, 8→9, 9→10; asking for the state the task is in succeeds unchanged.
     * Returns null when applied, else the reason.
     */
    public synchronized String updateState(Account u, String taskNo, String orderNo, String vehicleId, String stateText) {
        Task t = task(taskNo);
        if (t == null) return "任务不存在";
        if (t.operId != u.operId) return "无权操作该任务";
        if (orderNo != null && !orderNo.isEmpty() && !orderNo.equals(t.orderNo)) return "订单号与任务不符";
        if (vehicleId != null && !vehicleId.isEmpty() && !vehicleId.equals(String.valueOf(t.vehicleId))) return "车辆与任务不符";
        int to;
        try {
            to = Integer.parseInt(stateText == null ? "" : stateText.trim());
        } catch (NumberFormatException e) {
            return "状态参数错误";
        }
        int from = t.state;
        if (to == -1 && t.openTime == 0) {
            t.openTime = now();
            moveTo(t, 0, t.openTime);
            return null;
        }
        if (t.openTime != 0 && (from == to || (to == -1 && from <= 1))) return null;
        boolean ok = t.openTime != 0 && ((from == 1 && to == 2) || (from == 2 && to == 3) || (from == 3 && to == 4)
                || (from == 5 && to == 8) || ((from == 6 || from == 8) && to == 9) || (from == 9 && to == 10));
        if (!ok) return "当前状态为" + STATE_NAMES[from + 1] + "，不能变更为" + (to >= -1 && to <= 10 ? STATE_NAMES[to + 1] : String.valueOf(to));
        moveTo(t, to, now());
        return null;
    }

    public synchronized Message addMessage(int operId, int type, String content, String remark, long at) {
        Message m = new Message();
        m.id = String.valueOf(++seq);
        m.operId = operId;
        m.type = type;
        m.content = content;
        m.remark = remark;
        m.at = at;
        messages.add(m);
        return m;
    }

    public synchronized int nextId() {
        return ++seq;
    }

    // ---- drives, positions ----

    static double dist(double[] a, double[] b) {
        double la1 = Math.toRadians(a[1]), la2 = Math.toRadians(b[1]), dLa = la2 - la1, dLo = Math.toRadians(b[0] - a[0]);
        double h = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    static double length(double[][] p) {
        double d = 0;
        for (int i = 1; p != null && i < p.length; i++) d += dist(p[i - 1], p[i]);
        return d;
    }

    static double bearing(double[] a, double[] b) {
        double la1 = Math.toRadians(a[1]), la2 = Math.toRadians(b[1]), dLo = Math.toRadians(b[0] - a[0]);
        double y = Math.sin(dLo) * Math.cos(la2), x = Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dLo);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    static double[][] routePath(Route r, boolean reverse) {
        if (r == null || r.path == null) return new double[0][];
        double[][] p = r.path.clone();
        if (reverse) Collections.reverse(Arrays.asList(p));
        return p;
    }

    /** The device's drives, oldest first: seeded ones plus the task legs; a newer drive cuts an older one short. */
    public synchronized List<Move> moves(String deviceNo) {
        List<Move> out = new ArrayList<Move>();
        for (Move m : movements) if (m.deviceNo.equals(deviceNo)) out.add(m);
        Vehicle v = vehicleByDevice(deviceNo);
        for (Task t : tasks) {
            Route r = route(t.routeId);
            if (v == null || t.vehicleId != v.vehicleId || r == null) continue;
            for (Rec rec : t.records) {
                if (rec.currentState != 3 && rec.currentState != 9) continue;
                Move m = new Move();
                m.deviceNo = deviceNo;
                m.reverse = rec.currentState == 9;
                m.loaded = !m.reverse;
                m.path = routePath(r, m.reverse);
                m.start = rec.start;
                m.end = rec.end != 0 ? rec.end : rec.start + r.timeConsum * 60000L;
                m.startName = m.reverse ? r.siteName : r.departureName;
                m.endName = m.reverse ? r.departureName : r.siteName;
                out.add(m);
            }
        }
        Collections.sort(out, (a, b) -> Long.compare(a.start, b.start));
        for (int i = 0; i < out.size(); i++) {
            Move m = out.get(i);
            m.cut = i + 1 < out.size() ? Math.max(m.start, Math.min(m.end, out.get(i + 1).start)) : m.end;
        }
        return out;
    }

    /** Share of the drive's path covered at time t: 0 before start, 1 from end on. */
    static double frac(Move m, long t) {
        return t >= m.end ? 1 : t <= m.start ? 0 : (t - m.start) / (double) (m.end - m.start);
    }

    /** {lng, lat, bearing, speed km/h} of a drive at time t. */
    static double[] at(Move m, long t) {
        double[][] p = m.path;
        if (p == null || p.length == 0) return new double[4];
        double total = length(p), want = total * frac(m, t), run = 0, speed = total / Math.max(1, m.end - m.start) * 3600;
        for (int i = 1; i < p.length; i++) {
            double seg = dist(p[i - 1], p[i]);
            if (run + seg >= want || i == p.length - 1) {
                double g = seg == 0 ? 0 : Math.min(1, (want - run) / seg);
                return new double[] {p[i - 1][0] + (p[i][0] - p[i - 1][0]) * g, p[i - 1][1] + (p[i][1] - p[i - 1][1]) * g,
                    bearing(p[i - 1], p[i]), speed};
            }
            run += seg;
        }
        return new double[] {p[0][0], p[0][1], 0, speed};
    }

    /** Live status now: {lng, lat, direction, speed, moving 1/0, drum loaded 1/0}, from the latest drive. */
    public synchronized double[] live(Vehicle v) {
        long now = now();
        Move last = null;
        for (Move m : moves(v.deviceNo)) if (m.start <= now) last = m;
        if (last == null) return new double[] {v.lng, v.lat, v.direction, 0, 0, v.drumStatus == 1 ? 1 : 0};
        double[] p = at(last, Math.min(now, last.cut));
        boolean moving = now < last.cut;
        return new double[] {p[0], p[1], p[2], moving ? p[3] : 0, moving ? 1 : 0, moving && last.loaded ? 1 : 0};
    }

    /** Metres driven in [from, to] (a drive that took no time counts whole when it lies in the window). */
    public synchronized double driven(String deviceNo, long from, long to) {
        double d = 0;
        for (Move m : moves(deviceNo)) {
            if (m.start <= to && m.cut >= from) d += length(m.path) * (frac(m, Math.min(to, m.cut)) - (from <= m.start ? 0 : frac(m, from)));
        }
        return d;
    }

    /** Milliseconds driven in [from, to]; loadedOnly counts only drives with the drum turning. */
    public synchronized long drivingTime(String deviceNo, long from, long to, boolean loadedOnly) {
        long d = 0;
        for (Move m : moves(deviceNo)) {
            long a = Math.max(from, m.start), b = Math.min(to, m.cut);
            if (b > a && (!loadedOnly || m.loaded)) d += b - a;
        }
        return d;
    }

    // ---- files ----

    /** Stores uploaded bytes; returns the name they are served under (/files/NAME). */
    public synchronized String storeFile(String name, String contentType, byte[] data) {
        String key = "up" + (++seq) + "_" + (name == null ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
        files.put(key, new FileEntry(contentType == null || contentType.isEmpty() ? "application/octet-stream" : contentType, data));
        return key;
    }

    public String fileUrl(String name) {
        return baseUrl + "files/" + name;
    }

    /** Bytes for a seeded file: a PNG, an MP4 header, or a few bytes. */
    private void putSeedFile(String name) {
        if (name == null || name.isEmpty() || files.containsKey(name)) return;
        int h = name.hashCode();
        String n = name.toLowerCase();
        files.put(name, n.endsWith(".png") ? new FileEntry("image/png", png(64, 48, 64 + (h & 127), 64 + (h >> 8 & 127), 64 + (h >> 16 & 127)))
            : n.endsWith(".mp4") ? new FileEntry("video/mp4", mp4(config.clipSec))
            : n.endsWith(".apk") ? new FileEntry("application/vnd.android.package-archive", ("PK\3\4 version " + version.version).getBytes(StandardCharsets.ISO_8859_1))
            : new FileEntry("text/plain; charset=utf-8", name.getBytes(StandardCharsets.UTF_8)));
    }

    /** A solid-colour PNG with a darker top band. */
    static byte[] png(int w, int h, int r, int g, int b) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0, k; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, (r / (k = y < h / 4 ? 2 : 1)) << 16 | (g / k) << 8 | b / k);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** An MP4 file start: an ftyp box and a moov box whose movie header (mvhd) gives the length. */
    static byte[] mp4(int seconds) {
        ByteBuffer b = ByteBuffer.allocate(24 + 8 + 108);
        b.putInt(24).put("ftypisom".getBytes(StandardCharsets.ISO_8859_1)).putInt(0x200).put("isommp41".getBytes(StandardCharsets.ISO_8859_1));
        b.putInt(116).put("moov".getBytes(StandardCharsets.ISO_8859_1)).putInt(108).put("mvhd".getBytes(StandardCharsets.ISO_8859_1));
        b.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000).putInt(0x10000).putShort((short) 0x100);
        b.position(b.position() + 10);
        for (int v : new int[] {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) b.putInt(v);
        b.position(b.position() + 24);
        return b.putInt(2).array();
    }
}
