/*
 * Replays a vehicle's past GPS track on an AMap map and shows its mileage records in a second tab.
 * On creation, two requests run with the same device number and time range from the intent. The
 * track result fills the parallel lists mGpsList and gpsBeanList, draws the route and sets the
 * seek bar's maximum, and the mileage result fills the summary texts and the adapter's list. The
 * seek bar position is the one index into both lists. Every change to it, from a drag or from
 * TrailTask ticking on a Timer thread, goes through doMoveMarker, which redraws the moving marker,
 * its popup and the alarm ripples. play only starts a Timer when none exists, so every stop or
 * change of period goes through cancelPlay first.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.chad.library.adapter.base.BaseQuickAdapter
import com.jaltelio.common_library.utils.AnimatorUtils
import com.jaltelio.common_library.utils.DialogUtil
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity
import com.jaltelio.driver_client_new.model.response.Gps
import com.jaltelio.driver_client_new.model.response.MilesModel
import com.jaltelio.driver_client_new.model.response.MilesRecord
import com.jaltelio.driver_client_new.model.response.TrackModel
import com.jaltelio.driver_client_new.ui.adapter.MileAdapter
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.MapUtils
import com.jaltelio.driver_client_new.utils.RetrofitManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Timer
import java.util.TimerTask

class TrackActivity : BaseActivity(), View.OnClickListener {
    private lateinit var mapView: MapView
    private lateinit var mAMap: AMap
    private val start by lazy { BitmapDescriptorFactory.fromResource(R.mipmap.start_point) }
    private val end by lazy { BitmapDescriptorFactory.fromResource(R.mipmap.end_point) }
    private val move by lazy { BitmapDescriptorFactory.fromResource(R.mipmap.move_marker) }
    /**
     * Positions of the track points, index-aligned with gpsBeanList; the seek bar progress indexes
     * both lists.
     */
    private val mGpsList = ArrayList<LatLng>()
    private val gpsBeanList = ArrayList<Gps>()
    /**
     * Replay period in milliseconds between seek bar steps; it is read only when play schedules a
     * new Timer.
     */
    private var timeInterval = 1000L
    /**
     * Both are null whenever replay is stopped; play checks timer for null to decide whether to
     * start one.
     */
    private var timer: Timer? = null
    private var timerTask: TrailTask? = null
    private lateinit var moveMarker: Marker
    /**
     * True while replay is paused; TrailTask checks it on every tick and skips stepping while it
     * is set.
     */
    internal var isPause = true
    /**
     * Count of speed-button taps; speed % 3 picks the period, so remainders 0, 1 and 2 give 1000,
     * 600 and 300 ms.
     */
    private var speed = 0

    /**
     * Both values are overwritten in meters by addAlarmWaves from the map's scalePerPixel before
     * any circle is drawn.
     */
    private var mCenterRadius = 15.0 // 报警波起始半径，为手机像素 点乘 发射器大小
    private var mInterval = 15.0 // 报警波每个发射器之间的手机像素 点乘发射器大小
    private var animator: ValueAnimator? = null

    /**
     * Ripple circles currently on the map, kept so the next call to addAlarmWaves can remove them.
     */
    private val circleList = ArrayList<Circle>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_track)
        mapView = findViewById<MapView>(R.id.textureMapView)
        mapView.onCreate(savedInstanceState) // 此方法必须重写
        mAMap = mapView.map
        initView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.tv_back).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.tv_back).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.tvMapRecord).setOnClickListener(this)
        findViewById<TextView>(R.id.tvTextRecord).setOnClickListener(this)

        mAMap.uiSettings.isCompassEnabled = true
        mAMap.uiSettings.isScaleControlsEnabled = false
        mAMap.uiSettings.isZoomControlsEnabled = false
        mAMap.uiSettings.isRotateGesturesEnabled = false

        // Centers the map on the user's stored position at zoom 11 until a track result moves the
        // camera to the route bounds.
        val cl = LatLng(DataServer.mUserLat.toDouble(), DataServer.mUserLon.toDouble())
        val update = CameraUpdateFactory.newLatLngZoom(cl, 11f)
        mAMap.animateCamera(update)

        adapter.setAnimationWithDefault(BaseQuickAdapter.AnimationType.SlideInBottom)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        getTrack()
        getMileList()
    }

    /**
     * Requests GPS points for the device and time window passed in the intent. A missing deviceNo
     * ends the call with no request, and errors are only printed, so the map then stays on the
     * user's position with no tip.
     */
    private fun getTrack() {
        val deviceNo = intent.getStringExtra("deviceNo") ?: ""
        val startTime = intent.getStringExtra("startTime") ?: ""
        val endTime = intent.getStringExtra("endTime") ?: ""
        if (deviceNo.isEmpty()) return
        val map = HashMap<String, String>()
        map["deviceNo"] = deviceNo
        map["startTime"] = startTime
        map["endTime"] = endTime
        RetrofitManager.apiHelper.getTrack(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ trackModel ->
                showTrackModel(trackModel)
            }, { throwable ->
                throwable.printStackTrace()
            })
    }

    /**
     * Uses the same intent parameters as getTrack; an empty deviceNo skips the request, leaving
     * the summary fields and panels as the layout defines them.
     */
    private fun getMileList() {
        val deviceNo = intent.getStringExtra("deviceNo") ?: ""
        val startTime = intent.getStringExtra("startTime") ?: ""
        val endTime = intent.getStringExtra("endTime") ?: ""
        if (deviceNo.isEmpty()) return
        RetrofitManager.apiOrderHelper.getMileList(deviceNo, startTime, endTime)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ milesModel ->
                showMiles(milesModel)
            }, { throwable ->
                throwable.printStackTrace()
            })
    }

    /**
     * A null or empty gpsList shows a tip dialog instead. Otherwise both lists are cleared on the
     * main thread and refilled, and the bounds builder extended, on an io thread. The single
     * emitted value then brings control back to the main thread, so the builder and lists are read
     * only after filling is done.
     */
    private fun showTrackModel(trackModel: TrackModel) {
        if (!trackModel.data.gpsList.isNullOrEmpty()) {
            // Resets the tap counter, though timeInterval and the speed icon keep their current
            // values.
            speed = 0
            mGpsList.clear()
            gpsBeanList.clear()
            val bounds = LatLngBounds.builder()
            Observable.create<Int> {
                trackModel.data.gpsList.forEach { gps ->
                    val lat = gps.lat
                    val lng = gps.lng
                    mGpsList.add(LatLng(lat, lng))
                    gpsBeanList.add(gps)
                    bounds.include(LatLng(lat, lng))
                }
                it.onNext(1)
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (mGpsList.isNotEmpty()) {
                        showTrackResult(bounds)
                    }
                }
        } else {
            showTip("暂无历史轨迹!")
        }
    }

    /**
     * A code of 1 means success; any other code shows dashes in the four summary texts and shows
     * the empty panel. Exceptions while reading a success payload are printed and can leave the
     * views partly updated.
     */
    private fun showMiles(model: MilesModel) {
        if (model.code == 1) {
            try {
                findViewById<TextView>(R.id.tvMiles).text = model.data.totalMileage
                findViewById<TextView>(R.id.tvDuration).text = model.data.totalDrivingTime
                findViewById<TextView>(R.id.tvTime).text = model.data.totalStayTime
                findViewById<TextView>(R.id.tvSpeed).text = model.data.averageSpeed
                val records = model.data.records
                // 检查列表是否为空
                if (records.isNullOrEmpty()) {
                    // 列表为空，显示空状态
                    findViewById<LinearLayout>(R.id.layEmpty).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.layContent).visibility = View.GONE
                } else {
                    // 列表有数据，显示内容
                    findViewById<LinearLayout>(R.id.layEmpty).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.layContent).visibility = View.VISIBLE

                    // Appends to the list the adapter was built on; nothing clears it first, so
                    // entries would accumulate if this ran again.
                    list.addAll(records)
                    adapter.notifyDataSetChanged()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            findViewById<TextView>(R.id.tvMiles).text = "-"
            findViewById<TextView>(R.id.tvDuration).text = "-"
            findViewById<TextView>(R.id.tvTime).text = "-"
            findViewById<TextView>(R.id.tvSpeed).text = "-"
            // 显示空状态
            findViewById<LinearLayout>(R.id.layEmpty).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layContent).visibility = View.GONE
        }
    }

    private fun showTip(s: String) {
        DialogUtil.showTipDialog(this, s, "我知道了") {}
    }

    /**
     * Builds the moving marker's popup from the Gps in marker.object, so any marker whose popup is
     * shown must carry a Gps. The address row first shows oldAddress, the last resolved address,
     * while a reverse geocode of the point runs asynchronously with a 300 radius in AMap
     * coordinates. Its result is written into this view and into oldAddress, so the next popup
     * starts with it.
     */
    private val infoWindowAdapter = object : AMap.InfoWindowAdapter {
        override fun getInfoWindow(marker: Marker?): View {
            val infoWindow = View.inflate(this@TrackActivity, R.layout.pop_vehicle_trail, null);
            val gps = marker?.`object` as Gps
            val tv1 = infoWindow.findViewById<TextView>(R.id.tv_1)
            val tv2 = infoWindow.findViewById<TextView>(R.id.tv_2)
            val tv3 = infoWindow.findViewById<TextView>(R.id.tv_3)
            val tvlc = infoWindow.findViewById<TextView>(R.id.tv_lc)
            val tvFx = infoWindow.findViewById<TextView>(R.id.tv_fx)
            val tv4 = infoWindow.findViewById<TextView>(R.id.tv_4)

            tv1.text = gps.getNOAndStatus()

            tv2.text = gps.getSpeed()

            tv3.text = gps.getTime()
            tvlc.text = gps.getMiles()

            tvFx.text = gps.getDirection()
            tv4.text = oldAddress

            //获取位置信息
            val point = LatLonPoint(gps.lat, gps.lng)
            // The listener is replaced on every call, so the callback writes into the views
            // inflated by this call.
            geocodeSearch.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
                override fun onRegeocodeSearched(regeocodeResult: RegeocodeResult?, rCode: Int) {
                    if (regeocodeResult != null) {
                        tv4.text = "当前位置:" + regeocodeResult.regeocodeAddress.formatAddress;
                        oldAddress = "当前位置:" + regeocodeResult.regeocodeAddress.formatAddress;
                    }
                }

                override fun onGeocodeSearched(geocodeResult: GeocodeResult?, rCode: Int) {

                }
            })
            val query = RegeocodeQuery(point, 300F, GeocodeSearch.AMAP)
            geocodeSearch.getFromLocationAsyn(query);
            return infoWindow;
        }

        // Returns the popup layout inflated but not filled.
        override fun getInfoContents(marker: Marker?): View {
            return View.inflate(this@TrackActivity, R.layout.pop_vehicle_trail, null);
        }
    }

    /**
     * Created on the first popup and reused; each popup installs a new listener on it.
     */
    internal val geocodeSearch by lazy { GeocodeSearch(this) }

    /**
     * Last reverse-geocoded address text, shown while a new lookup is pending; it starts as the
     * bare prefix.
     */
    internal var oldAddress = "当前位置:"

    /**
     * Called only when mGpsList is not empty, so the first and last points exist. A one-point
     * track puts the start and end markers on the same spot and gives the seek bar a max of 0.
     */
    private fun showTrackResult(bounds: LatLngBounds.Builder) {
        findViewById<LinearLayout>(R.id.controlView).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.controlView).isClickable = true
        findViewById<LinearLayout>(R.id.controlView).isFocusable = true
        val start = mGpsList[0]
        val end = mGpsList[mGpsList.size - 1]
        mAMap.addMarker(MarkerOptions().position(start).anchor(0.5f, 0.3f).icon(this.start))
        mAMap.addMarker(MarkerOptions().position(end).anchor(0.5f, 0.3f).icon(this.end))
        // The moving marker starts on the first point and holds gpsBeanList[0], so the popup
        // adapter has a Gps to read.
        moveMarker = mAMap.addMarker(MarkerOptions().position(start).anchor(0.5f, 0.5f).icon(this.move))
        moveMarker.`object` = gpsBeanList[0]
        // Fits all track points into view with 180 pixels of padding.
        mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 180))
        mAMap.addPolyline(
            PolylineOptions()
                .addAll(mGpsList)
                .color(Color.parseColor("#018AFF"))
                .lineJoinType(PolylineOptions.LineJoinType.LineJoinRound)
                .useGradient(true)
                .width(18f)
        )
        mAMap.setInfoWindowAdapter(infoWindowAdapter);
        moveMarker.setSnippet("trick");
        moveMarker.showInfoWindow();
        findViewById<FrameLayout>(R.id.fl_speed).setOnClickListener(this)
        findViewById<ImageView>(R.id.img_status).setOnClickListener(this)
        findViewById<AppCompatSeekBar>(R.id.seekBar).setOnSeekBarChangeListener(mSeekBarChangeListener)
        // A max of size - 1 keeps every progress value a valid index into both lists, and
        // doMoveMarker relies on it to look one point ahead.
        findViewById<AppCompatSeekBar>(R.id.seekBar).max = mGpsList.size - 1
        findViewById<AppCompatSeekBar>(R.id.seekBar).progress = 0
        findViewById<ImageView>(R.id.img_status).setImageResource(R.mipmap.stop)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.fl_speed -> changeSpeed()
            R.id.img_status -> resolvePlay()
            R.id.tvMapRecord -> {
                // A replay that the text tab stopped goes on where it was.
                if (!isPause) play()
                findViewById<RelativeLayout>(R.id.layMap).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.layText).visibility = View.GONE
                findViewById<View>(R.id.indicatorMap).visibility = View.VISIBLE
                findViewById<View>(R.id.indicatorText).visibility = View.GONE
                // 更新文字颜色：选中项白色，未选中项深灰色
                findViewById<TextView>(R.id.tvMapRecord).setTextColor(Color.parseColor("#FFFFFF"))
                findViewById<TextView>(R.id.tvTextRecord).setTextColor(Color.parseColor("#333333"))
            }

            R.id.tvTextRecord -> {
                // Stops the Timer when switching to the text tab during replay, so the marker does
                // not keep stepping while the map is hidden; isPause is left as it was, and the map
                // tab starts the Timer again.
                if (!isPause) cancelPlay()
                findViewById<RelativeLayout>(R.id.layMap).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.layText).visibility = View.VISIBLE
                findViewById<View>(R.id.indicatorMap).visibility = View.GONE
                findViewById<View>(R.id.indicatorText).visibility = View.VISIBLE
                // 更新文字颜色：选中项白色，未选中项深灰色
                findViewById<TextView>(R.id.tvTextRecord).setTextColor(Color.parseColor("#FFFFFF"))
                findViewById<TextView>(R.id.tvMapRecord).setTextColor(Color.parseColor("#333333"))
            }
        }
    }

    /**
     * Toggles replay. The image set here is play while replay runs and stop while paused, matching
     * the seek bar listener and TrailTask, which also change isPause.
     */
    private fun resolvePlay() {
        if (isPause) {
            // 播放
            findViewById<ImageView>(R.id.img_status).setImageResource(R.mipmap.play)
            play()
        } else {
            // 暂停
            findViewById<ImageView>(R.id.img_status).setImageResource(R.mipmap.stop)
            cancelPlay()
        }
        isPause = !isPause
    }

    /**
     * Stops the current Timer so play can schedule a new one with the new period. For example, the
     * first tap makes speed 1, giving 600 ms, and the third brings speed to 3 and back to 1000 ms.
     * A Timer is started here even when paused, but TrailTask skips its ticks while isPause is
     * true.
     */
    private fun changeSpeed() {
        cancelPlay()
        speed++
        when (speed % 3) {
            0 -> {
                timeInterval = 1000L
                findViewById<ImageView>(R.id.img_speed).setImageResource(R.mipmap.one_icon)
            }
            1 -> {
                timeInterval = 600L
                findViewById<ImageView>(R.id.img_speed).setImageResource(R.mipmap.two_icon)
            }
            2 -> {
                timeInterval = 300L
                findViewById<ImageView>(R.id.img_speed).setImageResource(R.mipmap.three_icon)
            }
        }
        play()
    }

    /**
     * Every progress change, from a drag or from TrailTask, moves the marker. Grabbing the thumb
     * pauses replay and stops the Timer. Releasing it always resumes replay from the new position,
     * whatever the state before the drag.
     */
    private val mSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            doMoveMarker(progress)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            isPause = true
            findViewById<ImageView>(R.id.img_status).setImageResource(R.mipmap.stop);
            cancelPlay()
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            isPause = false
            findViewById<ImageView>(R.id.img_status).setImageResource(R.mipmap.play);
            play()
        }
    }

    /**
     * Redraws the moving marker for the point at progress. The heading comes from
     * MapUtils.getAngle of this point and the next one. At the last point there is no next one, so
     * angle stays 0. A new marker view is inflated and turned into a bitmap on every call.
     */
    private fun doMoveMarker(progress: Int) {
        var angle = 0F
        if (progress != findViewById<AppCompatSeekBar>(R.id.seekBar)?.max)
            angle = MapUtils.getAngle(mGpsList[progress], mGpsList[progress + 1])
        val rootView = View.inflate(this, R.layout.marker_image, null)
        val imageMainPart = rootView.findViewById<ImageView>(R.id.image_main_part)
        val imageSubPart = rootView.findViewById<ImageView>(R.id.image_sub_part)
        imageMainPart.rotation = 0F
        // 根据车辆类型设置图标和子部分
        when (gpsBeanList[progress].getVehType()) {
            3 -> {
                // 信号状态车辆 - 显示信号图标
                imageMainPart.setImageResource(R.mipmap.signal_icon)
            }
            4 -> {
                imageMainPart.setImageResource(R.mipmap.veh_run)
                imageMainPart.rotation = -angle
            }
            5 -> {
                imageMainPart.setImageResource(R.mipmap.veh_run_forward_outer)
                imageSubPart.setImageResource(R.mipmap.veh_run_forward_inner)
                imageMainPart.rotation = -angle
            }
            6 -> {
                imageMainPart.setImageResource(R.mipmap.veh_run_reverse_outer)
                imageSubPart.setImageResource(R.mipmap.veh_run_reverse_inner)
                imageMainPart.rotation = -angle
            }
            7 -> {
                imageMainPart.setImageResource(R.mipmap.veh_stop_acc_on)
            }
            8 -> {
                imageMainPart.setImageResource(R.mipmap.veh_stop_acc_off)
            }
            9 -> {
                imageMainPart.setImageResource(R.mipmap.veh_stop_forward)
            }
            10 -> {
                imageMainPart.setImageResource(R.mipmap.veh_stop_reverse)
            }
        }
        // Ripples are rebuilt for each point, so they follow the marker and disappear at a point
        // without an alarm.
        val gps = gpsBeanList[progress]
        // 添加报警波效果
        addAlarmWaves(gps)
        val descriptor = BitmapDescriptorFactory.fromView(rootView)
        moveMarker.setIcon(descriptor)
        // The marker goes to location_2, while the ripples and the reverse geocode use lat and
        // lng.
        moveMarker.position = gpsBeanList[progress].getLocation()
        moveMarker.`object` = gpsBeanList[progress]
        moveMarker.showInfoWindow();
        // At progress 0, where TrailTask returns the bar after finishing, the popup just shown is
        // hidden again.
        if (progress == 0) {
            if (moveMarker.isInfoWindowShown) {
                moveMarker.hideInfoWindow();
            }
        }
    }

    // 添加报警波效果
    private fun addAlarmWaves(gps: Gps) {
        // Converts ring sizes from screen pixels to meters. With scalePerPixel at 2.0, both
        // mCenterRadius and mInterval become 30 m. Earlier circles and their animator are always
        // cleared first, so at most one set of rings exists.
        mCenterRadius = 15.0 * mAMap.scalePerPixel
        mInterval = 15.0 * mAMap.scalePerPixel
        val latLng = LatLng(gps.lat, gps.lng)
        
        // 停止之前的动画
        animator?.cancel()
        
        // 清除之前的发射器
        if (circleList.isNotEmpty()) {
            for (circle in circleList) {
                circle.remove()
            }
            circleList.clear()
        }
        
        // 检查是否有报警状态
        if (gps.alarmStatus != 0) {
            // 创建多个波纹发射器
            val waveCircles = ArrayList<Circle>()
            // Only a non-zero alarmStatus gets ripples. The five rings start at mCenterRadius plus
            // i intervals; with the 30 m example they are 30, 60, 90, 120 and 150 m.
            for (i in 0 until 5) {
                val radius = mCenterRadius + mInterval * i
                val waveCircle = MapUtils.addCircle(latLng, radius, mAMap)
                waveCircles.add(waveCircle)
            }
            circleList.addAll(waveCircles)
            
            // 创建动画效果
            animator = AnimatorUtils.getValueAnimator(0, 50) { animation ->
                val value = animation.animatedValue as Int
                // 更新所有波纹的半径和透明度
                for (i in waveCircles.indices) {
                    // The scale is recomputed on every frame so the rings keep their on-screen
                    // size after a zoom, and then the animated value is added in meters to each
                    // radius.
                    mCenterRadius = 15.0 * mAMap.scalePerPixel
                    mInterval = 15.0 * mAMap.scalePerPixel
                    val waveCircle = waveCircles[i]
                    waveCircle.radius = value + mCenterRadius + mInterval * i
                    // Alpha falls as the value rises. At value 0 the stroke and fill alphas are 55
                    // and 75, and at 50 they are 5 and 25.
                    waveCircle.strokeColor = Color.argb(55 - value, 0xff, 0x00, 0x54)
                    waveCircle.fillColor = Color.argb(75 - value, 0xf7, 0xd1, 0xde)
                }
            }
        }
    }

    /**
     * The lazy initializer first runs in initView, after the constructor has set list below, so
     * declaring list later does no harm.
     */
    private val adapter by lazy {
        MileAdapter(list)
    }

    private val list = ArrayList<MilesRecord>()

    /**
     * The MapView lifecycle calls are forwarded so the map saves, resumes and pauses with the
     * activity.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onDestroy() {
        // The Timer is stopped before the map is destroyed, so no later tick moves a marker on a
        // destroyed map.
        cancelPlay()
        mapView.onDestroy()
        super.onDestroy()
    }

    /**
     * Does nothing while a Timer exists, so the period cannot change without calling cancelPlay
     * first. Steps start after 10 ms and repeat every timeInterval ms.
     */
    private fun play() {
        if (timer == null) {
            timer = Timer()
            if (timerTask == null)
                timerTask = TrailTask()
            timer?.schedule(timerTask, 10, timeInterval);
        }
    }

    /**
     * 取消轨迹回放
     */
    private fun cancelPlay() {
        // A cancelled TimerTask cannot be scheduled again, so both references are cleared and play
        // builds new ones.
        timerTask?.cancel()
        timer?.cancel()
        timerTask = null
        timer = null
    }

    /**
     * Runs on the Timer's thread. Each unpaused tick moves the seek bar one step, which reaches
     * doMoveMarker through onProgressChanged. After the last point it pauses replay; the Timer
     * keeps running, but every tick is skipped until replay resumes.
     */
    inner class TrailTask : TimerTask() {
        override fun run() {
            if (isPause) {

            } else {
                if (findViewById<AppCompatSeekBar>(R.id.seekBar).progress < findViewById<AppCompatSeekBar>(R.id.seekBar).max) {
                    findViewById<AppCompatSeekBar>(R.id.seekBar).incrementProgressBy(1)
                } else {
                    // The reset changes views, so it is posted to the UI thread. Setting progress
                    // to 0 moves the marker back to the first point.
                    runOnUiThread {
                        isPause = true
                        findViewById<ImageView>(R.id.img_status).setImageResource(R.mipmap.stop)
                        findViewById<AppCompatSeekBar>(R.id.seekBar).progress = 0
                    }
                }
            }
        }
    }


}
