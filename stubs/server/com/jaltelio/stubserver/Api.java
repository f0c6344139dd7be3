/*
 * Stand-in for the fleet backend's endpoints: the handlers behind every path of notes/api.md (A1-A11
 * api, L1-L3 login, O1-O23 order, V1-V6 video) plus POST /debug/tick. Each handler checks the
 * request against the Store, changes state where the call is meant to, and returns the payload in
 * the shape of the app's Gson model (keys = Kotlin property names, every non-null field sent);
 * FleetServer wraps it in the envelope of the base. A Fail becomes that base's failure answer.
 */
package com.jaltelio.stubserver;

import com.jaltelio.stubserver.FleetServer.Base;
import com.jaltelio.stubserver.FleetServer.Fail;
import com.jaltelio.stubserver.FleetServer.Msg;
import com.jaltelio.stubserver.FleetServer.Part;
import com.jaltelio.stubserver.FleetServer.Req;
import com.jaltelio.stubserver.Store.*;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Api {

    private final Store s;

    Api(Store s) {
        this.s = s;
    }

    void register(FleetServer f) {
        Object none = new ArrayList<Object>(), noRecords = m("records", none, "total", 0);
        f.add(Base.API, "/specificAreaData/vehicleTrack", m("gpsList", none, "point", m("lat", 0.0, "lng", 0.0)), this::track);
        f.add(Base.API, "/specificAreaData/monitorVehicleInfo", none, this::monitor);
        f.add(Base.API, "/adas/alarmType", none, this::alarmTypes);
        f.add(Base.API, "/adas/alarmHis", m("dataList", none, "pageNumber", 1, "pageSize", 20, "pageTotal", 0, "total", 0), this::adasList);
        f.add(Base.API, "/adas/lookOver", none, this::adasFiles);
        f.add(Base.API, "/specificAreaData/info", null, this::vehicleInfo);
        f.add(Base.API, "/equipmentMaintenance/page", noRecords, this::repairs);
        f.add(Base.API, "/equipmentMaintenance/save", null, this::saveRepair);
        f.add(Base.API, "/listAlarmVehicle/page", noRecords, this::vehicleAlarms);
        f.addOpen(Base.API, "/appUpdate/getAndroidVersion", r -> m("apkUrl", s.fileUrl(s.version.apkFile), "content", s.version.content,
            "isForce", s.version.isForce, "version", s.version.version));
        f.addOpen(Base.LOGIN, "/login", this::login);
        f.add(Base.LOGIN, "/editPwd", null, this::editPwd);
        f.add(Base.LOGIN, "/upload", none, this::upload);
        f.order("/authority/bind/vehicle", this::boundVehicle);
        f.order("/authority/bind/detail", this::scan);
        f.order("/authority/bind/bindVehicle", this::bind);
        f.order("/authority/bind/state", this::vehicleState);
        f.order("/authority/staff/current", r -> info(r.user()));
        f.order("/notify/message/page", this::messages);
        f.order("/notify/message/updateStatus", this::readMessage);
        f.order("/notify/message/updateAllStatus", this::readAll);
        f.order("/notify/notice/getMsgUnreadCount", this::unreadCount);
        f.order("/notify/enterpriseFeedback/save", this::feedback);
        String order = "/orderform/app/order/{enterpriseId}/", task = "/orderform/app/order/task/{enterpriseId}/";
        f.order(order + "getTotalMileageAndTimes", this::totals);
        f.order(order + "updateState", this::updateState);
        f.order(order + "checkPosition", this::checkPosition);
        f.order(task + "getInfo", r -> taskInfo(task(r)));
        f.order(task + "getTotalCostNum", this::totalCost);
        f.orderList(task + "getPages", this::taskPages);
        f.orderList(task + "getList", this::taskList);
        f.order("/orderform/app/orderState/{enterpriseId}/getRecordInfo", this::recordInfo);
        f.orderList("/orderform/app/orderState/{enterpriseId}/getRecordList", this::records);
        f.order("/dispatch/wsVehicleRoute/{enterpriseId}/detailVehicleRoute", this::route);
        f.order("/mapMonitor/vehicle/getChannelNames", this::channels);
        f.order("/mapMonitor/vehicleMile/list", this::miles);
        f.add(Base.VIDEO_CMD, "/video/avHisStart/{deviceNo}", null, this::videoStart);
        f.add(Base.VIDEO_CMD, "/video/avHisPlay/{deviceNo}", null, r -> videoCommand(r, "playing"));
        f.add(Base.VIDEO_CMD, "/video/avHisPause/{deviceNo}", null, r -> videoCommand(r, "paused"));
        f.add(Base.VIDEO_QUERY, "/video/hisQuery/{deviceNo}", null, this::videoQuery);
        f.add(Base.VIDEO_CMD, "/video/stop/{deviceNo}/{channel}", null, r -> live(r, false));
        f.add(Base.VIDEO_CMD, "/video/start/{deviceNo}/{channel}", null, r -> live(r, true));
        f.addOpen(Base.ORDER, "/debug/tick", r -> m("moved", s.tick()));
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** The named public fields of o (JSON key = field name) followed by the extra key/value pairs. */
    static Map<String, Object> pick(Object o, String names, Object... extra) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        try {
            for (String n : names.split(",")) out.put(n.trim(), o.getClass().getField(n.trim()).get(o));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        out.putAll(m(extra));
        return out;
    }

    static <T> List<T> page(List<T> all, int page, int size) {
        int from = (Math.max(1, page) - 1) * Math.max(1, size);
        return from >= all.size() ? new ArrayList<T>() : new ArrayList<T>(all.subList(from, Math.min(all.size(), from + Math.max(1, size))));
    }

    private static String f6(double v) {
        return String.format(Locale.ROOT, "%.6f", v);
    }

    private static Map<String, Object> point(double[] p) {
        return m("lat", f6(p[1]), "lng", f6(p[0]));
    }

    private static final String[] DIRS = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};
    private static final String[] ALARM_NAMES = {"", "超速报警", "违反管控", "洒料报警", "偏离路线", "", "", "", "违规卸料"};

    private long timeParam(Req r, String name) {
        long t = Store.parseTime(r.s(name));
        if (t < 0) throw new Fail(9400, name + "时间格式错误，应为yyyy-MM-dd HH:mm:ss");
        return t;
    }

    private Vehicle device(Req r, String deviceNo) {
        Vehicle v = s.vehicleByDevice(deviceNo);
        if (v == null || v.enterpriseId != r.user().enterpriseId) throw new Fail(9404, "设备不存在: " + deviceNo);
        return v;
    }

    private Vehicle bound(Account a) {
        Vehicle v = s.vehicle(a.vehicleId);
        if (v == null) throw new Fail(9404, "当前未接班车辆");
        return v;
    }

    private void checkEnterprise(Req r) {
        String e = r.vars.get("enterpriseId");
        if (e != null && !e.equals(String.valueOf(r.user().enterpriseId))) throw new Fail(0, "企业信息不符");
    }

    // ---- api base ----

    /** A1: GPS points of the device in [startTime, endTime], oldest first, one per gpsIntervalSec while it drives. */
    private Object track(Req r) {
        Vehicle v = device(r, r.need("deviceNo", "缺少设备号"));
        long a = timeParam(r, "startTime"), b = Math.min(timeParam(r, "endTime"), s.now()), step = s.config.gpsIntervalSec * 1000L;
        if (b < a) throw new Fail(9400, "结束时间不能早于开始时间");
        List<Map<String, Object>> gps = new ArrayList<Map<String, Object>>();
        double run = 0;
        double[] prev = null;
        for (Move mv : s.moves(v.deviceNo)) {
            long from = Math.max(a, mv.start), to = Math.min(b, mv.cut);
            for (long t = from; t <= to; t = t < to && t + step > to ? to : t + Math.max(1000, step)) {
                double[] p = Store.at(mv, t);
                run += prev != null && t != from ? Store.dist(prev, p) : 0;
                prev = p;
                gps.add(m("acc", 1, "address", "", "alarmStatus", p[3] > s.config.overSpeedKmh ? 1 : 0, "direction", (int) Math.round(p[2]),
                    "drumStatus", mv.loaded ? "正转" : "停转", "gpsTime", Store.fmt(t), "lat", p[1], "lng", p[0], "location", 1,
                    "plateNo", v.plateNo, "selfNo", v.selfNo, "mileage", Store.km(run), "directionStr", DIRS[(int) Math.round(p[2] / 45) % 8],
                    "speed", Math.round(p[3] * 10) / 10.0));
                if (t == to) break;
            }
        }
        double[] lv = s.live(v);
        Map<String, Object> last = gps.isEmpty() ? m("lat", lv[1], "lng", lv[0]) : gps.get(gps.size() - 1);
        Map<String, Object> data = m("gpsList", gps, "point", m("lat", last.get("lat"), "lng", last.get("lng")));
        return gps.isEmpty() ? new Msg("暂无轨迹数据", data) : data;
    }

    /** A2: the enterprise's vehicles with their live status, the driver's own vehicle last. */
    private Object monitor(Req r) {
        Account u = r.user();
        List<Object> out = new ArrayList<Object>();
        Object own = null;
        for (Vehicle v : s.vehicles) {
            if (v.enterpriseId != u.enterpriseId) continue;
            double[] lv = s.live(v);
            boolean moving = lv[4] == 1;
            Map<String, Object> d = m("acc", moving ? 1 : v.acc, "alarmStatus", lv[3] > s.config.overSpeedKmh ? 1 : v.alarmStatus,
                "deviceNo", v.deviceNo, "direction", (float) lv[2], "drumStatus", moving ? (int) lv[5] : v.drumStatus,
                "enterpriseName", s.enterprise(v.enterpriseId).enterpriseName, "isHalt", v.isHalt,
                "lastReceiveTime", v.online ? s.now() - 5000 : v.lastReceiveAt, "location", v.location, "onLineFlag", v.online ? 1 : 0,
                "plateNo", v.plateNo, "point", point(lv), "selfNo", v.selfNo, "speed", Math.round(lv[3] * 10) / 10.0, "type", v.type,
                "vehicleId", v.vehicleId);
            if (v.vehicleId == u.vehicleId) own = d;
            else out.add(d);
        }
        if (own != null) out.add(own);
        return out;
    }

    private Object alarmTypes(Req r) {
        List<Object> out = new ArrayList<Object>();
        for (AdasType t : s.adasTypes) {
            out.add(pick(t, "alarmSystemCode,alarmSystemName,alarmTypeCode,alarmTypeName,id", "alarmSystemStr", t.alarmSystemName,
                "createTime", "", "tag", 0, "updateTime", ""));
        }
        return out;
    }

    /** A4: the enterprise's ADAS alarms filtered by type pair and plate/enterprise text, newest first, paged. */
    private Object adasList(Req r) {
        Account u = r.user();
        int size = r.i("pageSize", 20), page = r.i("pageNumber", 1);
        String sys = r.s("alarmSystemCode"), type = r.s("alarmTypeCode"), plate = r.s("plateNo"), text = r.s("plateNoOrEnterpriseName");
        List<AdasAlarm> all = new ArrayList<AdasAlarm>(s.adasAlarms);
        Collections.sort(all, (a, b) -> Long.compare(b.at, a.at));
        List<Object> rows = new ArrayList<Object>();
        for (AdasAlarm a : all) {
            Vehicle v = s.vehicle(a.vehicleId);
            if (v == null || v.enterpriseId != u.enterpriseId) continue;
            String en = s.enterprise(v.enterpriseId).enterpriseName, name = "";
            if ((!sys.isEmpty() && !sys.equals(a.systemCode)) || (!type.isEmpty() && !type.equals(a.typeCode))) continue;
            if (!v.plateNo.contains(plate) || !en.contains(r.s("enterpriseName")) || !(v.plateNo + en).contains(text) && !v.selfNo.equals(text)) continue;
            for (AdasType t : s.adasTypes) if (t.alarmSystemCode.equals(a.systemCode) && t.alarmTypeCode.equals(a.typeCode)) name = t.alarmTypeName;
            rows.add(pick(a, "alarmNumStr,id", "alarmCarSpeed", a.speed, "alarmDateTime", Store.fmt(a.at), "alarmLocation", a.location,
                "alarmTypeCode", a.typeCode, "alarmTypeName", name, "deviceNo", v.deviceNo, "drivingDirection", a.direction,
                "enterpriseName", en, "gaoDeLatitude", f6(a.lat), "gaoDeLongitude", f6(a.lng), "plateNo", v.plateNo));
        }
        return m("dataList", page(rows, page, size), "pageNumber", page, "pageSize", size,
            "pageTotal", (rows.size() + size - 1) / Math.max(1, size), "total", rows.size());
    }

    /** A5: the attachments (type 1 image, 4 video) of one ADAS alarm, as URLs on this server. */
    private Object adasFiles(Req r) {
        String num = r.need("alarmNumStr", "缺少报警编号");
        for (AdasAlarm a : s.adasAlarms) {
            Vehicle v = s.vehicle(a.vehicleId);
            if (!a.alarmNumStr.equals(num) || v == null || v.enterpriseId != r.user().enterpriseId) continue;
            List<Object> out = new ArrayList<Object>();
            for (Attachment f : a.files) if (f.type == 1 || f.type == 4) out.add(m("lookUri", s.fileUrl(f.file), "type", f.type));
            return out;
        }
        throw new Fail(9404, "报警不存在");
    }

    /** A6/A7: live status of a device and its running task; without deviceNo, of the driver's own vehicle. */
    private Object vehicleInfo(Req r) {
        Vehicle v = r.s("deviceNo").isEmpty() ? bound(r.user()) : device(r, r.s("deviceNo"));
        double[] lv = s.live(v);
        boolean moving = lv[4] == 1;
        long now = s.now(), lastStop = 0, today = Store.day(now);
        Task t = s.currentTask(v.vehicleId);
        for (Move mv : s.moves(v.deviceNo)) if (mv.cut <= now) lastStop = Math.max(lastStop, mv.cut);
        int alarm = lv[3] > s.config.overSpeedKmh ? 1 : v.alarmStatus, drum = moving ? (int) lv[5] : v.drumStatus;
        return pick(v, "deviceNo,deviceServiceEndDate,isEnableVideo,plateNo,selfNo,serviceStatus,oilPercentage,remainingOil,vehicleId",
            "address", "", "alarmStatus", alarm, "alarmStatusStr", alarm == 1 ? "超速报警" : alarm != 0 ? "报警" : "",
            "construcLocation", t == null ? "" : t.construcLocation, "construcTime", t == null ? "" : Store.fmt(t.construcAt),
            "construcType", t == null ? "" : t.construcType, "drumStatus", drum == 1 ? "正转" : drum == -1 ? "反转" : "停转",
            "duration", Store.minutesText(s.drivingTime(v.deviceNo, today, now, true)), "grade", t == null ? "" : t.grade,
            "lastReceiveTime", String.valueOf(v.online ? now - 5000 : v.lastReceiveAt),
            "mileage", Store.km(s.driven(v.deviceNo, today, now)), "onLine", v.online ? "在线" : "离线", "onLineFlag", v.online ? 1 : 0,
            "point", point(lv), "speed", v.online ? String.valueOf(Math.round(lv[3])) : "--", "stopTime", moving || lastStop == 0 ? "--" : Store.minutesText(now - lastStop),
            "taskCubeCount", t == null ? "" : t.taskCubeCount, "destSiteAddress", t == null ? "" : t.siteAddress,
            "enterpriseName", s.enterprise(v.enterpriseId).enterpriseName, "destSiteName", t == null ? "" : t.siteName,
            "taskNo", t == null ? "" : t.taskNo, "hasTask", t == null ? 0 : 1, "vehicleType", v.vehicleTypeStr);
    }

    private Object repairs(Req r) {
        List<Repair> mine = new ArrayList<Repair>();
        for (Repair x : s.repairs) if (x.operId == r.user().operId) mine.add(x);
        Collections.sort(mine, (a, b) -> a.at != b.at ? Long.compare(b.at, a.at) : b.id - a.id);
        List<Object> rows = new ArrayList<Object>();
        for (Repair x : page(mine, r.i("pageNumber", 1), r.i("pageSize", 20))) {
            rows.add(pick(x, "equipmentNo,id,issueDescription,mainState,contacts,contactPhone", "createTime", Store.fmt(x.at)));
        }
        return m("records", rows, "total", mine.size());
    }

    /** A9: a new repair record (mainState 1) for the bound vehicle's device. */
    private Object saveRepair(Req r) {
        Repair x = new Repair();
        x.issueDescription = r.need("issueDescription", "请填写故障描述");
        x.contacts = r.need("contacts", "请填写联系人");
        x.contactPhone = r.need("contactPhone", "请填写联系电话");
        x.equipmentNo = bound(r.user()).deviceNo;
        x.id = s.nextId();
        x.operId = r.user().operId;
        x.at = s.now();
        s.repairs.add(x);
        return new Msg("提交成功", null);
    }

    /** A10: the enterprise's vehicle alarms filtered by plate text and type, newest first, paged. */
    private Object vehicleAlarms(Req r) {
        String plate = r.s("plateNo"), type = r.s("type");
        List<VehicleAlarm> hits = new ArrayList<VehicleAlarm>();
        for (VehicleAlarm a : s.vehicleAlarms) {
            Vehicle v = s.vehicle(a.vehicleId);
            if (v == null || v.enterpriseId != r.user().enterpriseId) continue;
            if ((plate.isEmpty() || v.plateNo.contains(plate) || v.selfNo.equals(plate)) && (type.isEmpty() || type.equals(a.type))) hits.add(a);
        }
        Collections.sort(hits, (a, b) -> Long.compare(b.at, a.at));
        List<Object> rows = new ArrayList<Object>();
        for (VehicleAlarm a : page(hits, r.i("pageNumber", 1), r.i("pageSize", 10))) {
            int t = Integer.parseInt(a.type);
            String name = !a.typeName.isEmpty() ? a.typeName : t > 0 && t < ALARM_NAMES.length ? ALARM_NAMES[t] : "报警";
            rows.add(pick(a, "address,duration,overSpeed,type", "beginTime", Store.fmt(a.at), "typeName", name, "plateNo", s.vehicle(a.vehicleId).plateNo));
        }
        return m("records", rows, "total", hits.size());
    }

    // ---- login base ----

    private Object login(Req r) {
        String name = r.need("loginName", "请输入账号"), pwd = r.need("password", "请输入密码");
        Account a = s.account(name);
        if (a == null) throw new Fail(9401, "账号不存在");
        if (!a.password.equals(pwd)) throw new Fail(9401, "密码错误");
        Enterprise e = s.enterprise(a.enterpriseId);
        String lat = e.gaoDeY == null ? "" : e.gaoDeY, lng = e.gaoDeX == null ? "" : e.gaoDeX;
        return new Msg("登录成功", pick(a, "alias,businessNo,enterpriseId,loginName,nickname,siteBusinessNo", "code", e.code,
            "districtFullSpell", e.districtFullSpell, "enable", 1, "enterpriseType", 1, "isSaler", false, "lat", lat, "lng", lng,
            "token", s.issueToken(a), "zzCenterLat", lat, "zzCenterLng", lng));
    }

    private Object editPwd(Req r) {
        String old = r.need("oldPwd", "请输入原密码"), pwd = r.need("newPwd", "请输入新密码");
        if (!r.user().password.equals(old)) throw new Fail(9400, "原密码错误");
        if (pwd.length() < 6) throw new Fail(9400, "新密码长度不能少于6位");
        s.changePassword(r.user(), pwd);
        return new Msg("密码修改成功，请重新登录", null);
    }

    /** L3: stores the parts named files; their URLs in part order. */
    private Object upload(Req r) {
        r.user();
        List<String> urls = new ArrayList<String>();
        for (Part p : r.parts) if ("files".equals(p.name)) urls.add(s.fileUrl(s.storeFile(p.fileName, p.contentType, p.data)));
        if (urls.isEmpty()) throw new Fail(9400, "未收到文件");
        return new Msg("上传成功", urls);
    }

    // ---- order base: account, vehicle, messages, feedback ----

    private Map<String, Object> info(Account a) {
        Vehicle v = s.vehicle(a.vehicleId);
        Enterprise e = s.enterprise(a.enterpriseId);
        return pick(a, "buildUnit,businessNo,enterpriseId,iSIdPhoto,isDriverLicense,isSeniority,loginName,nickname,operId,phone,siteAddress,"
            + "siteBusinessNo,siteName", "bindState", v != null ? 1 : 0, "enterpriseName", e.enterpriseName, "plateNo", v != null ? v.plateNo : "",
            "selfNo", v != null ? v.selfNo : "", "gaoDeX", e.gaoDeX, "gaoDeY", e.gaoDeY, "qrUrl", v != null && !v.qrCode.isEmpty() ? v.qrCode : null,
            "vehicleId", v != null ? v.vehicleId : 0, "vehicleState", v != null ? v.vehicleState : 0);
    }

    private Account operator(Req r) {
        Account a = s.accountById(r.i("operId", r.user().operId));
        if (a == null || a.enterpriseId != r.user().enterpriseId) throw new Fail(0, "司机不存在");
        return a;
    }

    /** O1 (and O5, same path): the driver's InfoData keys with the bound vehicle in data.data. */
    private Object boundVehicle(Req r) {
        Account a = operator(r);
        Vehicle v = s.vehicle(a.vehicleId);
        if (v == null) throw new Fail(0, "当前未接班车辆");
        Map<String, Object> out = info(a);
        out.putAll(m("code", 1, "message", "", "data", pick(v, "emissionStandard,emissionStandardStr,netTime,plateColor,plateColorStr,plateNo,"
            + "selfNo,serviceEndDate,transportCapacity,vehicleTypeStr", "isOnline", v.online ? "在线" : "离线", "type", String.valueOf(v.type),
            "vehicleId", String.valueOf(v.vehicleId))));
        return out;
    }

    /** O2: the enterprise vehicle whose QR payload was scanned. */
    private Object scan(Req r) {
        Vehicle v = s.vehicleByQr(r.s("url"));
        if (v == null || v.enterpriseId != r.user().enterpriseId) throw new Fail(0, "无效的车辆二维码");
        return pick(v, "emissionStandard,emissionStandardStr,plateNo,selfNo,transportCapacity,type,vehicleTypeStr",
            "vehicleId", String.valueOf(v.vehicleId));
    }

    /** O3: state 0 takes the vehicle over (接班), state 1 hands it over (交班). */
    private Object bind(Req r) {
        Account u = r.user();
        if (r.i("operId", u.operId) != u.operId) throw new Fail(0, "无权操作其他司机");
        int state = r.i("state", -1), id = r.i("vehicleId", 0);
        Vehicle v = s.vehicle(id);
        Account other = s.driverOf(id);
        if (v == null || v.enterpriseId != u.enterpriseId) throw new Fail(0, "车辆不存在");
        if (state == 1 && u.vehicleId != id) throw new Fail(0, "该车辆不是您当前接班的车辆");
        if (state == 0 && u.vehicleId != id && u.vehicleId != 0) throw new Fail(0, "请先交班当前车辆");
        if (state == 0 && other != null && other != u) throw new Fail(0, "该车辆已由" + other.nickname + "接班，请待其交班后再试");
        if (state != 0 && state != 1) throw new Fail(0, "状态参数错误");
        u.vehicleId = state == 0 ? id : 0;
        return new Msg(state == 0 ? "接班成功" : "交班成功", null);
    }

    /** O4: 0 stops the bound vehicle (停运, with the reason), 1 puts it back in service. */
    private Object vehicleState(Req r) {
        int state = r.i("state", -1), id = r.i("vehicleId", 0);
        if (id == 0 || id != r.user().vehicleId) throw new Fail(0, "该车辆不是您当前接班的车辆");
        if (state != 0 && state != 1) throw new Fail(0, "状态参数错误");
        Vehicle v = s.vehicle(id);
        v.vehicleState = state;
        v.stopRemark = state == 0 ? r.s("remark") : "";
        return new Msg(state == 0 ? "已停运" : "已恢复正常", null);
    }

    private Object channels(Req r) {
        Vehicle v = device(r, r.need("deviceNo", "缺少设备号"));
        if (v.isEnableVideo == 0) throw new Fail(0, "该车辆未安装视频设备");
        return pick(v, "channelNames,channelNumber");
    }

    private List<Message> myMessages(Req r) {
        List<Message> out = new ArrayList<Message>();
        for (Message x : s.messages) if (x.operId == r.user().operId) out.add(x);
        Collections.sort(out, (a, b) -> Long.compare(b.at, a.at));
        return out;
    }

    private Object messages(Req r) {
        List<Message> all = myMessages(r);
        int unread = 0;
        for (Message x : all) unread += x.readState == 0 ? 1 : 0;
        List<Object> rows = new ArrayList<Object>();
        for (Message x : page(all, r.i("page", 1), r.i("limit", 10))) {
            rows.add(pick(x, "content,remark,id,readState,type", "date", Store.fmt(x.at)));
        }
        return m("list", rows, "total", all.size(), "unreadCount", unread);
    }

    private Object readMessage(Req r) {
        String id = r.need("id", "缺少消息id");
        for (Message x : myMessages(r)) {
            if (x.id.equals(id)) {
                x.readState = 1;
                return new Msg("已读", null);
            }
        }
        throw new Fail(0, "消息不存在");
    }

    private Object readAll(Req r) {
        int n = 0;
        for (Message x : myMessages(r)) {
            n += x.readState == 0 ? 1 : 0;
            x.readState = 1;
        }
        return new Msg("已全部标记为已读", n);
    }

    /** O20: msgCount = all unread messages, noticeCount = the unread notices (type 27) among them. */
    private Object unreadCount(Req r) {
        int all = 0, notice = 0;
        for (Message x : myMessages(r)) {
            all += x.readState == 0 ? 1 : 0;
            notice += x.readState == 0 && x.type == 27 ? 1 : 0;
        }
        return m("noticeCount", notice, "msgCount", all);
    }

    /** O16: stores the feedback; imgUrl must name files uploaded here. */
    private Object feedback(Req r) {
        String content = r.need("content", "请输入反馈内容"), type = r.need("type", "请选择反馈类型"), prefix = s.baseUrl + "files/";
        if (!type.matches("[123]")) throw new Fail(0, "反馈类型错误");
        for (String url : r.s("imgUrl").isEmpty() ? new String[0] : r.s("imgUrl").split(",")) {
            if (!url.trim().startsWith(prefix) || !s.files.containsKey(url.trim().substring(prefix.length()))) throw new Fail(0, "图片地址无效: " + url);
        }
        Map<String, Object> fb = m("id", s.nextId(), "operId", r.user().operId, "content", content, "imgUrl", r.s("imgUrl"),
            "project", r.s("project").isEmpty() ? "2" : r.s("project"), "type", type, "createTime", Store.fmt(s.now()));
        s.feedback.add(fb);
        return new Msg("提交成功", m("id", fb.get("id")));
    }

    // ---- order base: tasks ----

    private Task task(Req r) {
        checkEnterprise(r);
        Task t = s.task(r.need("taskNo", "缺少任务编号"));
        Account d = t == null ? null : s.accountById(t.operId);
        if (d == null || d.enterpriseId != r.user().enterpriseId) throw new Fail(0, "任务不存在");
        return t;
    }

    private static long taskStart(Task t) {
        return t.openTime != 0 ? t.openTime : t.createTime;
    }

    /** TaskInfoData of a task. */
    Map<String, Object> taskInfo(Task t) {
        Vehicle v = s.vehicle(t.vehicleId);
        Account d = s.accountById(t.operId);
        Route ro = s.route(t.routeId);
        StringBuilder docs = new StringBuilder();
        for (String doc : t.documents) docs.append(docs.length() > 0 ? "," : "").append(s.fileUrl(doc));
        return pick(t, "buildUnit,construcLocation,construcType,contactPhone,costsNum,fieldName,grade,id,imperviousLevel,orderNo,remark,"
            + "siteAddress,siteName,state,siteFinishState,taskCubeCount,taskNo,routeId,vehicleCubeWeigh,vehicleWeigh",
            "construcTime", Store.fmt(t.construcAt), "createTime", Store.fmt(t.createTime), "driverName", d.nickname,
            "deviceNo", v == null ? "" : v.deviceNo, "driverPhone", d.phone, "enterpriseName", s.enterprise(d.enterpriseId).enterpriseName,
            "loadTime", Store.fmt(t.loadAt), "plateNo", v == null ? "" : v.plateNo, "selfNo", v == null ? "" : v.selfNo,
            "startTime", Store.fmt(taskStart(t)), "mileage", ro == null ? "" : ro.mileage, "routeType", ro == null ? "" : ro.type,
            "transportDocumentUrl", docs.toString(), "updateTime", Store.fmt(t.updateTime), "openTime", Store.fmt(t.openTime),
            "reason", t.siteFinishState == 6 || t.siteFinishState == 7 ? t.rejectReason : "", "vehicleId", String.valueOf(t.vehicleId));
    }

    private static final String[] ROW_KEYS = {"buildUnit", "construcLocation", "construcTime", "construcType", "createTime", "driverName",
        "driverPhone", "fieldName", "grade", "id", "imperviousLevel", "loadTime", "openTime", "orderNo", "plateNo", "startTime", "remark",
        "selfNo", "siteAddress", "siteName", "state", "siteFinishState", "taskCubeCount", "taskNo", "transportDocumentUrl", "updateTime",
        "costsNum", "vehicleId"};

    /** TaskListData rows: the same records, every value a string, plus currentState. */
    private List<Object> rows(List<Task> tasks) {
        List<Object> out = new ArrayList<Object>();
        for (Task t : tasks) {
            Map<String, Object> info = taskInfo(t), row = new LinkedHashMap<String, Object>();
            for (String k : ROW_KEYS) row.put(k, info.get(k) == null ? "" : String.valueOf(info.get(k)));
            row.put("currentState", String.valueOf(t.state));
            out.add(row);
        }
        return out;
    }

    /** O22: the driver's current tasks, newest first (finished 10 and terminated 7 only when asked by state). */
    private Object taskList(Req r) {
        checkEnterprise(r);
        Account a = operator(r);
        String state = r.s("state");
        List<Task> hits = new ArrayList<Task>();
        for (Task t : s.tasks) {
            if (t.operId == a.operId && (state.isEmpty() ? t.state != 7 && t.state != 10 : state.equals(String.valueOf(t.state)))) hits.add(t);
        }
        Collections.sort(hits, (x, y) -> Long.compare(taskStart(y), taskStart(x)));
        return rows(hits);
    }

    /** The operator's tasks started (or created, if not started) in month "yyyy-MM" or "yyyy-M", newest first. */
    private List<Task> monthTasks(Account a, String month) {
        int y, mo;
        try {
            y = Integer.parseInt(month.split("-")[0].trim());
            mo = Integer.parseInt(month.split("-")[1].trim());
        } catch (RuntimeException e) {
            throw new Fail(0, "月份格式错误，应为yyyy-MM");
        }
        List<Task> out = new ArrayList<Task>();
        Calendar c = Calendar.getInstance();
        for (Task t : s.tasks) {
            c.setTimeInMillis(taskStart(t));
            if (t.operId == a.operId && c.get(Calendar.YEAR) == y && c.get(Calendar.MONTH) + 1 == mo) out.add(t);
        }
        Collections.sort(out, (x, z) -> Long.compare(taskStart(z), taskStart(x)));
        return out;
    }

    /** O14: the month's tasks (all states), filtered by the body's optional fields, paged. */
    private Object taskPages(Req r) {
        checkEnterprise(r);
        String month = r.s("monthTime").isEmpty() ? Store.fmt(s.now()).substring(0, 7) : r.s("monthTime");
        String state = r.s("state"), taskNo = r.s("taskNo"), orderNo = r.s("orderNo"), site = r.s("siteName");
        List<Task> hits = new ArrayList<Task>();
        for (Task t : monthTasks(operator(r), month)) {
            if ((state.isEmpty() || state.equals(String.valueOf(t.state))) && t.taskNo.contains(taskNo) && t.orderNo.contains(orderNo)
                    && t.siteName.contains(site)) hits.add(t);
        }
        return rows(page(hits, r.i("page", 1), r.i("limit", 20)));
    }

    /** O18: the sum of costsNum over the operator's tasks of the month, as a string. */
    private Object totalCost(Req r) {
        checkEnterprise(r);
        double sum = 0;
        for (Task t : monthTasks(operator(r), r.need("monthTime", "缺少月份"))) {
            sum += t.costsNum.matches("\\d+(\\.\\d+)?") ? Double.parseDouble(t.costsNum) : 0;
        }
        return sum == Math.rint(sum) ? String.valueOf((long) sum) : String.format(Locale.ROOT, "%.2f", sum);
    }

    /** O12: the state machine of Store.updateState, applied at once. */
    private Object updateState(Req r) {
        checkEnterprise(r);
        Account u = r.user();
        if (!r.s("operId").isEmpty() && !r.s("operId").equals(String.valueOf(u.operId))) throw new Fail(0, "操作人与登录账号不符");
        String err = s.updateState(u, r.s("taskNo"), r.s("orderNo"), r.s("vehicleId"), r.s("state"));
        if (err != null) throw new Fail(0, err);
        Task t = s.task(r.s("taskNo"));
        return new Msg("操作成功", m("taskNo", t.taskNo, "state", t.state, "openTime", Store.fmt(t.openTime)));
    }

    /** A state record as TaskTimeNode and TaskSubInfoData at once (nickname and nickName). */
    private Map<String, Object> node(Task t, Rec x) {
        Account d = s.accountById(t.operId);
        long end = x.end != 0 ? x.end : s.now();
        boolean site = x.currentState >= 5 && x.currentState <= 7;
        String who = site ? x.nickName : d.nickname;
        return m("currentState", x.currentState, "duration", (int) ((end - x.start) / 60000), "endTime", Store.fmt(x.end), "id", x.id,
            "nickname", who, "nickName", who, "orderNo", t.orderNo, "phone", site ? x.phone : d.phone, "startTime", Store.fmt(x.start),
            "taskNo", t.taskNo, "createTime", Store.fmt(x.start), "rejectReason", x.currentState == 6 ? x.reason : "", "reason", x.reason,
            "remark", x.remark, "type", 1, "updateTime", Store.fmt(end));
    }

    /** O9: the task's state records in order. */
    private Object records(Req r) {
        Task t = task(r);
        List<Object> out = new ArrayList<Object>();
        for (Rec x : t.records) out.add(node(t, x));
        return out;
    }

    /** O10: the latest record of one state (5/6 carry the signer and the reject reason). */
    private Object recordInfo(Req r) {
        Task t = task(r);
        if (!r.s("orderNo").isEmpty() && !r.s("orderNo").equals(t.orderNo)) throw new Fail(0, "订单号与任务不符");
        int state = r.i("state", -99);
        for (int i = t.records.size() - 1; i >= 0; i--) if (t.records.get(i).currentState == state) return node(t, t.records.get(i));
        throw new Fail(0, "暂无该状态记录");
    }

    /** O8: distance driven and time elapsed from openTime to the end (or now). */
    private Object totals(Req r) {
        Task t = task(r);
        Vehicle v = s.vehicle(t.vehicleId);
        if (t.openTime == 0 || v == null) return m("totalMileage", "0.0km", "totalTime", "0分钟");
        long end = t.state == 7 || t.state == 10 ? t.updateTime : s.now();
        return m("totalMileage", Store.km(s.driven(v.deviceNo, t.openTime, end)) + "km", "totalTime", Store.minutesText(end - t.openTime));
    }

    private Object route(Req r) {
        checkEnterprise(r);
        Route ro = s.route(r.need("id", "缺少路线id"));
        if (ro == null || (!r.s("type").isEmpty() && !r.s("type").equals(ro.type))) throw new Fail(0, "路线不存在");
        return pick(ro, "departureName,id,mileage,remark,routeName,routeNo,siteId,siteName,type", "createTime", Store.fmt(ro.createdAt),
            "enterpriseId", String.valueOf(ro.enterpriseId), "routeList", FleetServer.GSON.toJson(ro.path), "appRouteList", ro.path,
            "timeConsum", String.valueOf(ro.timeConsum), "updateTime", Store.fmt(ro.createdAt));
    }

    /** O23: whether the device is within arriveRadiusM of the task route's end. */
    private Object checkPosition(Req r) {
        checkEnterprise(r);
        Task t = r.s("taskNo").isEmpty() ? null : task(r);
        Vehicle v = !r.s("deviceNo").isEmpty() ? device(r, r.s("deviceNo")) : t != null ? s.vehicle(t.vehicleId) : null;
        t = t == null && v != null ? s.currentTask(v.vehicleId) : t;
        Route ro = t == null ? null : s.route(t.routeId);
        if (v == null || ro == null || ro.path == null || ro.path.length == 0) throw new Fail(0, "任务不存在");
        boolean near = Store.dist(s.live(v), ro.path[ro.path.length - 1]) <= s.config.arriveRadiusM;
        return new Msg(near ? "已到达目的地" : "尚未到达目的地", near);
    }

    /** O17: the device's drives in [startTime, endTime] as mileage records, with totals. */
    private Object miles(Req r) {
        Vehicle v = device(r, r.need("deviceNo", "缺少设备号"));
        long a = timeParam(r, "startTime"), b = Math.min(timeParam(r, "endTime"), s.now()), driving = 0;
        if (b < a) throw new Fail(0, "结束时间不能早于开始时间");
        List<Object> rows = new ArrayList<Object>();
        double total = 0;
        for (Move mv : s.moves(v.deviceNo)) {
            long from = Math.max(a, mv.start), to = Math.min(b, mv.cut);
            if (to < from) continue;
            double d = Store.length(mv.path) * (Store.frac(mv, to) - (from == mv.start ? 0 : Store.frac(mv, from)));
            double[] p0 = Store.at(mv, from), p1 = Store.at(mv, to);
            total += d;
            driving += to - from;
            rows.add(m("beginLatitude", f6(p0[1]), "beginLongitude", f6(p0[0]), "beginTime", Store.fmt(from),
                "duration", Store.minutesText(to - from), "endLatitude", f6(p1[1]), "endLongitude", f6(p1[0]), "endTime", Store.fmt(to),
                "mileage", Store.km(d) + "km", "beginAddress", from == mv.start ? mv.startName : "",
                "endAddress", to == mv.end ? mv.endName : ""));
        }
        double hours = driving / 3600000.0;
        return m("averageSpeed", String.format(Locale.ROOT, "%.1fkm/h", hours > 0 ? total / 1000 / hours : 0), "records", rows,
            "totalDrivingTime", Store.minutesText(driving), "totalMileage", Store.km(total) + "km",
            "totalStayTime", Store.minutesText(b - a - driving));
    }

    // ---- video base ----

    /** The path's device with video, after checking the channel number; failures carry failCode. */
    private Vehicle videoDevice(Req r, String channel, int failCode) {
        Vehicle v = s.vehicleByDevice(r.vars.get("deviceNo"));
        if (v == null || v.enterpriseId != r.user().enterpriseId) throw new Fail(failCode, "设备不存在");
        if (v.isEnableVideo == 0) throw new Fail(failCode, "该车辆未安装视频设备");
        if (!channel.trim().matches("\\d") || Integer.parseInt(channel.trim()) < 1 || Integer.parseInt(channel.trim()) > v.channelNumber) {
            throw new Fail(failCode, "通道号错误");
        }
        return v;
    }

    /** Recorded segments (yyMMddHHmmss) of a channel overlapping [a, b]: the device records while it drives. */
    private List<Map<String, Object>> segments(Vehicle v, String ch, long a, long b) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        long seg = Math.max(1, s.config.videoSegmentMin) * 60000L;
        for (Move mv : s.moves(v.deviceNo)) {
            for (long t0 = mv.start, stop = Math.min(mv.cut, s.now()); t0 < stop; t0 += seg) {
                long t1 = Math.min(t0 + seg, stop);
                if (t1 <= a || t0 >= b || t1 - t0 < 1000) continue;
                out.add(m("isPlaying", false, "tag", 0, "avType", 0, "beginTime", Store.fmtShort(t0), "channelNo", Integer.parseInt(ch.trim()),
                    "endTime", Store.fmtShort(t1), "fileSize", (t1 - t0) / 1000 * 65536L, "storageType", 0, "streamType", 0));
            }
        }
        return out;
    }

    /** V4: HistoryDataModel of the channel's segments in [beginTimeStr, endTimeStr]; errors carry code "500". */
    private Object videoQuery(Req r) {
        Vehicle v = videoDevice(r, r.s("channelNo"), 500);
        long a = Store.parseTime(r.s("beginTimeStr")), b = Store.parseTime(r.s("endTimeStr"));
        if (a < 0 || b < a) throw new Fail(500, "时间格式错误");
        List<Map<String, Object>> items = segments(v, r.s("channelNo"), a, b);
        Map<String, Object> data = m("itemCount", items.size(), "serialNo", s.nextId(), "items", items);
        return items.isEmpty() ? new Msg("该时段无录像", data) : data;
    }

    /** V1: opens playback of recorded time on a channel. */
    private Object videoStart(Req r) {
        Vehicle v = videoDevice(r, r.s("channelNo"), 1);
        long a = Store.parseTime(r.s("beginTime")), b = Store.parseTime(r.s("endTime"));
        if (!v.online) throw new Fail(1, "设备不在线");
        if (a < 0 || b < a) throw new Fail(1, "时间格式错误");
        if (segments(v, r.s("channelNo"), a, b).isEmpty()) throw new Fail(1, "该时段无录像");
        s.videoSessions.put(v.deviceNo + "/" + r.s("channelNo"), "started");
        return new Msg("success", null);
    }

    /** V2/V3: play or pause the channel's open playback. */
    private Object videoCommand(Req r, String state) {
        String key = videoDevice(r, r.s("channelNo"), 1).deviceNo + "/" + r.s("channelNo");
        if (!s.videoSessions.containsKey(key) || s.videoSessions.get(key).equals("live")) throw new Fail(1, "未发起回放");
        s.videoSessions.put(key, state);
        return new Msg("success", null);
    }

    /** V5/V6: stop or start the live stream of a channel. */
    private Object live(Req r, boolean start) {
        Vehicle v = videoDevice(r, r.vars.get("channel"), 1);
        String key = v.deviceNo + "/" + r.vars.get("channel").trim();
        if (start && !v.online) throw new Fail(1, "设备不在线");
        if (!start && s.videoSessions.remove(key) == null) throw new Fail(1, "该通道未在播放");
        if (start) s.videoSessions.put(key, "live");
        return new Msg("success", null);
    }
}
