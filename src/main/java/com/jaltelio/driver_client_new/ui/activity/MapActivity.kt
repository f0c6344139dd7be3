/*
 * Shows either one vehicle's recorded track with timed playback or the live positions of all
 * vehicles on an AMap map, chosen by the "type" intent extra ("1" for track, "3" for vehicles). In
 * track mode the fetched points fill two parallel lists that a seek bar indexes, and a Timer task
 * advances the bar so that its change listener moves a marker, redraws its icon and info window
 * and draws alarm rings. In vehicle mode one request places a marker per device; if any vehicle
 * has a position, a 10-second poll keeps updating those markers and their pulsing alarm circles.
 * Tapping a vehicle marker stores its device number, fetches details and opens a sheet that shifts
 * the map center. Requests and the timer are stopped in onDestroy before the map view is
 * destroyed.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSeekBar

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptor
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
import com.jaltelio.common_library.utils.AnimatorUtils
import com.jaltelio.common_library.utils.DialogUtil
import com.jaltelio.common_library.utils.ScreenUtils
import com.jaltelio.common_library.utils.ViewUtil
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity
import com.jaltelio.driver_client_new.dialog.VehInfoView
import com.jaltelio.driver_client_new.model.response.Gps
import com.jaltelio.driver_client_new.model.response.TrackModel
import com.jaltelio.driver_client_new.model.response.VehData
import com.jaltelio.driver_client_new.model.response.VehInfoModel
import com.jaltelio.driver_client_new.model.response.VehListModel
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.MapUtils
import com.jaltelio.driver_client_new.utils.RetrofitManager

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

class MapActivity : BaseActivity(), View.OnClickListener {

    private lateinit var mapView: MapView
    private lateinit var mAMap: AMap
    /**
     * Icons for the track's first point, last point and moving marker; they are loaded lazily, so
     * only track mode creates them.
     */
    private val start: BitmapDescriptor by lazy {
        BitmapDescriptorFactory.fromResource(R.mipmap.start_point)
    }
    private val end: BitmapDescriptor by lazy {
        BitmapDescriptorFactory.fromResource(R.mipmap.end_point)
    }
    private val move: BitmapDescriptor by lazy {
        BitmapDescriptorFactory.fromResource(R.mipmap.move_marker)
    }

    /**
     * Parallel to gpsBeanList: index i in both holds the same track point, and seek bar progress
     * is used as that index.
     */
    private val mGpsList = ArrayList<LatLng>()
    private val gpsBeanList = ArrayList<Gps>()
    /**
     * Click counter for the speed button; only speed % 3 matters, and it picks the playback
     * period.
     */
    private var speed = 0
    private var timer: Timer? = null
    private var timerTask: TrailTask? = null
    /**
     * Timer period in milliseconds between seek bar steps; changeSpeed sets it to 1000, 600 or
     * 300.
     */
    private var timeInterval = 1000L
    /**
     * True while playback is stopped; TrailTask checks it on every tick, so a running timer does
     * nothing while paused.
     */
    var isPause = true
    private val screenHeight = ScreenUtils.screenHeight // 屏幕高度（px）
    private val screenWidth = ScreenUtils.screenWidth
    private val bottomMargin= ScreenUtils.dpToPx( 0)
    private lateinit var moveMarker: Marker
    /**
     * Device number of the selected vehicle, or "" when none is selected; it is passed to
     * MapUtils.getVehView when each vehicle icon is built.
     */
    private var curDeviceNo=""
    /**
     * One marker per device number, so that poll results move existing markers instead of adding
     * duplicates.
     */
    private val vehMarkerMap: HashMap<String, Marker> by lazy {
        HashMap<String, Marker>()
    }
    /**
     * Alarm ring animators and circles for each vehicle, keyed by device number, so that each
     * refresh can cancel and remove that vehicle's previous rings.
     */
    private val animatorMap=HashMap<String, ValueAnimator>()
    private val circleMap=HashMap<String, ArrayList<Circle>>()
    /**
     * Rings and animator for the single playback point; only one set exists at a time.
     */
    private val circleList=ArrayList<Circle>()
    private var animator: ValueAnimator? = null
    /**
     * Radius of the innermost ring and the gap between rings, in map units; both are recomputed
     * from the current scale before each use.
     */
    private var mCenterRadius = 15.0
    private var mInterval = 15.0


    /**
     * Request started by each polling tick; every tick disposes it and stores the newest one.
     */
    var timeVehRequest: Disposable? = null //单次请求
    private var loopVehRequest: Disposable? = null
    private var vehRequest: Disposable? = null
    private var vehInfoRequest: Disposable? = null
    /**
     * Screen mode read from the intent in initView: "1" shows a track, "3" shows vehicles, and any
     * other value only shows the map.
     */
    private var showType=""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        mapView = findViewById(R.id.textureMapView)
        // The map view's lifecycle calls mirror the activity's (here and in the overrides below),
        // and the map is obtained only after onCreate has been forwarded.
        mapView.onCreate(savedInstanceState)
        mAMap = mapView.map
        // initView has to run first, because it reads showType, which initData switches on.
        initView()
        initData()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.imgBack).visibility= View.VISIBLE
        findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            onBackPressed()
        }
        mAMap.uiSettings.apply {
            isCompassEnabled=true
            isScaleControlsEnabled=false
            isZoomControlsEnabled=false
            isRotateGesturesEnabled=false
        }
        mAMap.setOnMarkerClickListener(mMarkerClickListener)
        showType=intent.getStringExtra("type") ?: ""
        // Starts at the user's stored coordinates with zoom 11; track bounds or vehicle positions
        // move the camera later.
        mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(DataServer.mUserLat.toDouble(), DataServer.mUserLon.toDouble()),11F))
    }

    private fun initData() {
        when(showType){
            "1"->{
                getTrack()
            }
            "3"->{
                findViewById<TextView>(R.id.tvTitle).text="车"
                getVeh()
            }
        }
    }



    /**
     * Loads the vehicle list once; a failed request is only printed, so the map stays empty.
     */
    private fun getVeh() {
        vehRequest = RetrofitManager.apiHelper.getVehicle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe ({
                    showVeh(it)
                },{
                    it.printStackTrace()
                })
    }

    /**
     * Polling replaces the single request: both older subscriptions are disposed first, so a
     * second call never leaves two polls running. The first tick comes 10 s after the call, then
     * one comes every 10 s on the main thread, where onDestroy disposes the poll, and each tick
     * starts a fresh list request that is handled on the main thread.
     */
    private fun loopVeh() {
        vehRequest?.dispose()
        loopVehRequest?.dispose()
        loopVehRequest = Observable.interval(10, 10, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    timeVehRequest?.dispose()
                    timeVehRequest = RetrofitManager.apiHelper.getVehicle()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ vehListModel ->
                                showLoopContent(vehListModel)
                            }, { throwable -> throwable.printStackTrace() })
                }, { it.printStackTrace() })

    }

    /**
     * Updates markers from a poll result, skipping vehicles without a latitude; unlike showVeh it
     * does not check the response code.
     */
    fun showLoopContent(model: VehListModel) {
        val data = model.data
        if (null != data) {
            data.filter {
                //去掉点位为空的车辆
                it.point.lat.isNullOrEmpty() == false
            }.forEach{
                addVeh(it)
            }
        }
    }

    /**
     * Code 9200 counts as success and any other code shows the message as a toast. Polling starts
     * only when at least one vehicle has a latitude, e.g. 5 vehicles with 2 positioned give
     * vehCount 2 and the loop starts, while 0 positioned leaves a single load.
     */
    private fun showVeh(model:VehListModel) {
        if (model.code == 9200) {
            var vehCount = 0
            val data = model.data
            if (null != data) {
                vehCount = data.filter { it.point.lat.isNullOrEmpty() == false }.size
                data.filter { it.point.lat.isNullOrEmpty() == false }.forEach{
                    addVeh(it)
                }
            }
            if (vehCount > 0) {
                loopVeh()
            }
        }else{
            toast(model.msg)
        }
    }

    /**
     * The result is shown for curDeviceNo as the marker click listener set it just before calling
     * this; a tap on another marker cancels the request.
     */
    private fun getVehInfo() {
        val deviceNo = curDeviceNo
        vehInfoRequest?.dispose()
        vehInfoRequest=RetrofitManager.apiHelper.getVehicleInfo(deviceNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe ({
                    showInfo(deviceNo,it)
                },{
                    it.printStackTrace()
                })

    }

    /**
     * deviceNo is captured by value, so the sheet's listener keeps acting on the vehicle it was
     * opened for even if curDeviceNo changes later.
     */
    private fun showInfo(deviceNo:String,model: VehInfoModel) {
            val vehInfoView=VehInfoView(model,bottomMargin)
            vehInfoView.setOnHiddenChangedListener(object :VehInfoView.OnHiddenChangedListener{
                override fun onHiddenChanged(isHidden: Boolean) {
                    val marker = vehMarkerMap.get(deviceNo)
                    val data = marker?.`object` as VehData
                    // Hiding clears the selection and puts the map center back in the middle of
                    // the screen; showing moves the center to the upper quarter so that the marker
                    // stays above the sheet. The icon is then rebuilt with the new selection and
                    // the camera recenters on the marker.
                    if (isHidden) {
                        curDeviceNo = ""
                        mAMap.setPointToCenter(screenWidth / 2, screenHeight / 2)
                    } else {
                        curDeviceNo = deviceNo
                        mAMap.setPointToCenter(screenWidth / 2, screenHeight / 4)
                    }
                    marker.setIcon(MapUtils.getVehView(this@MapActivity,data, curDeviceNo))
                    mAMap.animateCamera(CameraUpdateFactory.newLatLng(marker.position))
                }
            })
            vehInfoView.show(supportFragmentManager,"veh")
    }

    /**
     * Reuses the device's marker when it exists (new icon, position and data), otherwise adds one
     * with the snippet "veh", which the click listener uses to recognise vehicle markers.
     */
    private fun addVeh(veh: VehData) {
        val vehView=MapUtils.getVehView(this,veh, curDeviceNo)
        if(vehMarkerMap.keys.contains(veh.deviceNo)){
            vehMarkerMap[veh.deviceNo]?.setIcon(vehView)
            vehMarkerMap[veh.deviceNo]?.position=veh.latLng
            vehMarkerMap[veh.deviceNo]?.`object` = veh
        }else{
            val markerOptions=MarkerOptions().icon(vehView)
                    .position(veh.latLng)
                    .infoWindowEnable(false)
                    .anchor(0.5F,0.7F)
                    .snippet("veh")
            val marker=mAMap.addMarker(markerOptions)
            marker.`object` = veh
            vehMarkerMap[veh.deviceNo] = marker
            // The camera moves to every new vehicle in turn, so after the first batch it rests on
            // the last one processed; a poll leaves it where the driver put it.
            mAMap.animateCamera(CameraUpdateFactory.newLatLng(veh.latLng))
        }
        addAlarmWaves(veh)

    }

    /**
     * Reads the device and time range from the intent and does nothing when no device number was
     * passed; the subscription goes into allRequest so that onDestroy can clear it.
     */
    private fun getTrack() {
        findViewById<TextView>(R.id.tvTitle).text="轨迹回放"
        val deviceNo=intent.getStringExtra("deviceNo")
        var startTime=intent.getStringExtra("startTime")
        var endTime=intent.getStringExtra("endTime")
        if(deviceNo.isNullOrEmpty()) return
        val map = hashMapOf<String, String>()
        map["deviceNo"] = deviceNo
        map["startTime"] = startTime ?: ""
        map["endTime"] = endTime ?: ""
        val request = RetrofitManager.apiHelper.getTrack(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showTrackModel(it)
                }, {
                    it.printStackTrace()
                })
        addSubscription(request)
    }

    /**
     * An unsuccessful response or an empty point list shows the same "no track" dialog. The speed
     * counter and both lists are reset before a new track is loaded.
     */
    private fun showTrackModel(trackModel:TrackModel) {
        if (trackModel.success) {
            val data=trackModel.data.gpsList
            if(data.isNullOrEmpty()==false){
                speed=0
                mGpsList.clear()
                gpsBeanList.clear()
                val bounds = LatLngBounds.builder()
                // Filling the lists and bounds runs on the io scheduler and emits once; drawing
                // waits for that emission on the main thread and is skipped when no point was
                // added.
                val request=Observable.create<Int> {
                    for(gps in trackModel.data.gpsList.orEmpty()){
                        val pLat=gps.lat
                        val pLng=gps.lng
                        mGpsList.add(LatLng(pLat,pLng))
                        gpsBeanList.add(gps)
                        bounds.include(LatLng(pLat,pLng))
                    }
                    it.onNext(1)
                }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                    if(!mGpsList.isNullOrEmpty()){
                        showTrackResult(bounds)
                    }
                })
                addSubscription(request)
            }else{
                showTip("暂无历史轨迹!")
            }
        } else {
            showTip("暂无历史轨迹!")
        }
    }

    private fun showTip(msg:String) {
        DialogUtil.showTipDialog(this,msg,"我知道了"){}
    }

    /**
     * Runs only with at least one point: start and end markers go on the first and last points,
     * and the moving marker starts on the first point with its Gps as data, because the info
     * window adapter casts the marker data to Gps.
     */
    private fun showTrackResult( bounds: LatLngBounds.Builder) {
        //显示控制面板
        findViewById<LinearLayout>(R.id.controlView).apply {
            visibility=View.VISIBLE
            isClickable=true
            isFocusable=true
        }
        val start = mGpsList.get(0)
        val end = mGpsList.get(mGpsList.size - 1)
        mAMap.addMarker(MarkerOptions().position(start).anchor(0.5F, 0.3F).icon(this.start))
        mAMap.addMarker(MarkerOptions().position(end).anchor(0.5F, 0.3F).icon(this.end))
        moveMarker = mAMap.addMarker(MarkerOptions().position(start).anchor(0.5F, 0.5F).icon(move))
        moveMarker.`object` = gpsBeanList.get(0)
        // Fits the whole track on screen with 180 px padding.
        mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 180))
        mAMap.addPolyline(PolylineOptions().addAll(mGpsList).color(Color.parseColor("#018AFF")).lineJoinType(PolylineOptions.LineJoinType.LineJoinRound).useGradient(true).width(18f))
        mAMap.setInfoWindowAdapter(infoWindowAdapter)
        // The "trick" snippet marks the moving marker, which is the one marker whose info window
        // this screen opens.
        moveMarker.apply {
            snippet="trick"
            showInfoWindow()
        }
        findViewById<FrameLayout>(R.id.fl_speed).setOnClickListener(this)
        findViewById<ImageView>(R.id.img_status).setOnClickListener(this)
        findViewById<AppCompatSeekBar>(R.id.seekBar).setOnSeekBarChangeListener(mSeekBarChangeListener)
        // One progress step per point: a 120-point track gives max 119, so progress always indexes
        // a valid point.
        findViewById<AppCompatSeekBar>(R.id.seekBar).max = mGpsList.size - 1
        findViewById<AppCompatSeekBar>(R.id.seekBar).progress = 0
        findViewById<ImageView>(R.id.img_status).setImageResource(R.mipmap.stop)

    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.fl_speed -> {
                changeSpeed()
            }
            R.id.img_status -> {
                resolvePlay()
            }
        }
    }

    /**
     * Toggles playback. The icon shown is play while running and stop while paused, and isPause is
     * flipped only after the timer has been started or cancelled.
     */
    private fun resolvePlay() {
        if (isPause) {
            //播放
            findViewById<ImageView>(R.id.img_status).setImageResource(R.mipmap.play)
            play()
        } else {
            //停止
            findViewById<ImageView>(R.id.img_status).setImageResource(R.mipmap.stop)
            cancelPlay()
        }
        isPause = !isPause
    }

    /**
     * 改变轨迹速度
     */
    private fun changeSpeed() {
        // Timer periods cannot change, so the timer is cancelled and started again with the new
        // interval; play() also starts a paused timer, whose ticks do nothing until isPause is
        // false.
        cancelPlay()
        speed++
        when (speed % 3) {
            0 -> {
                //1
                timeInterval = 1000
                findViewById<ImageView>(R.id.img_speed).setImageResource(R.mipmap.one_icon)
            }
            1 -> {
                //2
                timeInterval = 600
                findViewById<ImageView>(R.id.img_speed).setImageResource(R.mipmap.two_icon)
            }
            2 -> {
                //3
                timeInterval = 300
                findViewById<ImageView>(R.id.img_speed).setImageResource(R.mipmap.three_icon)
            }
        }
        play()
    }

    /**
     * SeekBar 进度改变事件
     */
    private val mSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            isPause = true
            findViewById<ImageView>(R.id.img_status).setImageResource(R.mipmap.stop)
            cancelPlay()
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            isPause = false
            findViewById<ImageView>(R.id.img_status).setImageResource(R.mipmap.play)
            play()
        }
        // Fires for user drags and for timer steps alike, so the marker always follows progress.
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    doMoveMarker(progress)
        }
    }

    /**
     * Draws the point at index progress: heading comes from this point toward the next, and the
     * last point (progress == max) gets bearing 0 because it has no next point.
     */
    private fun doMoveMarker(progress: Int) {
        val carBearing = if (findViewById<AppCompatSeekBar>(R.id.seekBar) != null && progress == findViewById<AppCompatSeekBar>(R.id.seekBar).max) {
            0f
        } else {
            val p1 = mGpsList.get(progress)
            val p2 = mGpsList.get(progress + 1)
            MapUtils.getAngle(p1, p2)
        }
        // A new marker view is inflated for every step and turned into the icon bitmap below.
        val inflate=View.inflate(this@MapActivity,R.layout.marker_image,null)
        val imageViewMain=inflate.findViewById<ImageView>(R.id.image_main_part)
        val imageViewSub=inflate.findViewById<ImageView>(R.id.image_sub_part)
        imageViewMain.rotation=0F
        // Only the moving types 4, 5 and 6 are rotated by the bearing; other types keep the
        // upright image, and values outside 3..10 leave the layout's default images.
        when(gpsBeanList.get(progress).getVehType()){
            3->imageViewMain.setImageResource(R.mipmap.signal_icon)//基站
            4->{//行驶
                imageViewMain.setImageResource(R.mipmap.veh_run)
                imageViewMain.rotation=-carBearing
            }
            5->{
                imageViewMain.setImageResource(R.mipmap.veh_run_forward_outer)
                imageViewSub.setImageResource(R.mipmap.veh_run_forward_inner)
                imageViewMain.rotation=-carBearing
            }
            6->{
                imageViewMain.setImageResource(R.mipmap.veh_run_reverse_outer)
                imageViewSub.setImageResource(R.mipmap.veh_run_reverse_inner)
                imageViewMain.rotation=-carBearing
            }
            7->{//acc点火
                imageViewMain.setImageResource(R.mipmap.veh_stop_acc_on)
            }
            8->{//acc熄火
                imageViewMain.setImageResource(R.mipmap.veh_stop_acc_off)
            }
            9->{//正转max
                imageViewMain.setImageResource(R.mipmap.veh_stop_forward)
            }
            10->{//反转max
                imageViewMain.setImageResource(R.mipmap.veh_stop_reverse)
            }
        }

       val gps=gpsBeanList.get(progress)
        // Redraws alarm rings for this point, which also removes the previous point's rings.
        addAlarmWaves ( gps)
        moveMarker.apply {
           setIcon(BitmapDescriptorFactory.fromView(inflate))
           position=gpsBeanList.get(progress).getLocation()
           `object`=gpsBeanList.get(progress)

           // The info window is reopened at every step so it shows the new point's data, and it is
           // hidden again at the first point, e.g. after playback resets to 0.
           showInfoWindow()
            if (progress == 0) {
                if (isInfoWindowShown) {
                    hideInfoWindow()
                }
            }
       }
    }
    /**
     * Removes the device's previous rings and cancels its animator before checking alarm and
     * online state, so a vehicle whose alarm cleared, or that went offline, loses its rings.
     */
    private fun addAlarmWaves(veh: VehData) {
        //设置中心点的大小（以像素为单位）
        mCenterRadius = mAMap.scalePerPixel * 15.0
        //设置两个圆圈间距
        mInterval = mAMap.scalePerPixel * 15.0
        val position=veh.latLng
        val circles=circleMap.get(veh.deviceNo)
        val preAnimator=animatorMap.get(veh.deviceNo)
        preAnimator?.cancel()
        if(circles.isNullOrEmpty()==false){
            circles.forEach {
                it.remove()
            }
            circles.clear()
        }
        if(veh.alarmStatus==0||veh.onLineFlag==0){
            return
        }
        val circleArrayList=ArrayList<Circle>()
        for(item in 0..4){
            val radius=mCenterRadius+mInterval*item
            val circle=MapUtils.addCircle(position,radius,mAMap)
            circleArrayList.add(circle)
        }
        circleMap.put(veh.deviceNo,circleArrayList)
        // As the animated value goes from 0 to 50, each ring's radius grows by that many map units
        // while the fill alpha falls from 75 to 25 and the stroke alpha from 55 to 5. The scale is
        // read again on each frame, so the rings keep their pixel size across zoom changes.
        val valueAnimator = AnimatorUtils.getValueAnimator ( 0, 50, ValueAnimator.AnimatorUpdateListener { animation ->
            val curRadius=animation.animatedValue as Int
            circleArrayList.forEachIndexed { index, circle ->
                mCenterRadius = mAMap.scalePerPixel * 15.0
                 mInterval = mAMap.scalePerPixel * 15.0
                circle.let {
                    it.fillColor=Color.argb(75-curRadius,247,209,222)
                    it.strokeColor=Color.argb(55-curRadius,255,0,84)
                    it.radius=mCenterRadius+mInterval*index+curRadius
                }
            }
        } )
        animatorMap.put(veh.deviceNo,valueAnimator)
    }


    /**
     * Same ring drawing for a playback point, but kept in the single circleList and animator, so
     * only one point has rings at a time; rings are drawn only when alarmStatus is 1.
     */
    private fun addAlarmWaves(gps: Gps) {
        //设置中心点的大小（以像素为单位）
        mCenterRadius = mAMap.scalePerPixel * 15.0
        //设置两个圆圈间距
        mInterval = mAMap.scalePerPixel * 15.0
        val position=LatLng(gps.lat,gps.lng)
        animator?.cancel()
        if(circleList.isNullOrEmpty()==false){
            circleList.forEach {
                it.remove()
            }
            circleList.clear()
        }
        if(gps.alarmStatus==1){
           val circleArrayList=ArrayList<Circle>()
            for(item in 0..4){
                val radius=mCenterRadius+mInterval*item
                val circle=MapUtils.addCircle(position,radius,mAMap)
                circleArrayList.add(circle)
            }
            // keep the circles so the next point can remove them
            circleList.addAll(circleArrayList)
            animator = AnimatorUtils.getValueAnimator ( 0, 50, ValueAnimator.AnimatorUpdateListener { animation ->
                val curRadius=animation.animatedValue as Int
                circleArrayList.forEachIndexed { index, circle ->
                    mCenterRadius = mAMap.scalePerPixel * 15.0
                    mInterval = mAMap.scalePerPixel * 15.0
                    circle.let {
                        it.fillColor=Color.argb(75-curRadius,247,209,222)
                        it.strokeColor=Color.argb(55-curRadius,255,0,84)
                        it.radius=mCenterRadius+mInterval*index+curRadius
                    }
                }
            } )
        }

    }

    /**
     * A fast repeated tap is swallowed. Only markers with the "veh" snippet open vehicle details,
     * and returning true marks every marker click as handled.
     */
    private        val mMarkerClickListener = object : AMap.OnMarkerClickListener {
        override fun onMarkerClick(marker: Marker): Boolean {
            if(ViewUtil.isFastClick()) return true
            when (marker.snippet) {
                "veh" -> {
                   val data= marker.`object` as VehData
                    curDeviceNo=data.deviceNo
                    getVehInfo()
                }
            }
            return true
        }
    }

    /**
     * Builds the popup for the moving marker from its Gps data. The address line shows the last
     * resolved address at once, then a reverse geocode with a 300 m radius fills in the current
     * one.
     */
    private val infoWindowAdapter=object :AMap.InfoWindowAdapter{
        override fun getInfoContents(marker: Marker?): View {
            return View.inflate(this@MapActivity,R.layout.pop_vehicle_trail,null)
        }

        override fun getInfoWindow(marker: Marker?): View {
            var inflate =View.inflate(this@MapActivity,R.layout.pop_vehicle_trail,null)
            val gps=marker?.`object` as Gps
            val tv1=inflate.findViewById<TextView>(R.id.tv_1)
            val tv2=inflate.findViewById<TextView>(R.id.tv_2)
            val tv3=inflate.findViewById<TextView>(R.id.tv_3)
            val tv4=inflate.findViewById<TextView>(R.id.tv_lc)
            val tv5=inflate.findViewById<TextView>(R.id.tv_fx)
            val tvAddress=inflate.findViewById<TextView>(R.id.tv_4)
            tv1.text=gps.getNOAndStatus()
            tv2.text=gps.getSpeed()
            tv3.text=gps.getTime()
            tv4.text=gps.getMiles()
            tv5.text=gps.getDirection()
            tvAddress.text=oldAddress

            val lp by lazy {
                LatLonPoint(gps.lat,gps.lng)
            }
                // Each popup sets the listener again on the shared GeocodeSearch, so results
                // update the latest view and are kept in oldAddress for the next popup.
                geocodeSearch.setOnGeocodeSearchListener(object :GeocodeSearch.OnGeocodeSearchListener{
                    override fun onRegeocodeSearched(regeocodeResult: RegeocodeResult?, rCode: Int) {
                        if(regeocodeResult!=null){
                            tvAddress.text="当前位置:"+regeocodeResult.regeocodeAddress.formatAddress
                            oldAddress="当前位置:"+regeocodeResult.regeocodeAddress.formatAddress
                        }
                    }
                    override fun onGeocodeSearched(p0: GeocodeResult?, p1: Int) {
                    }
                })

            val query=RegeocodeQuery(lp,300F,GeocodeSearch.AMAP)
            geocodeSearch.getFromLocationAsyn(query)
            return inflate
        }

    }
    /**
     * Created when the first popup is built.
     */
    val geocodeSearch by lazy {
        GeocodeSearch(this)
    }
    var oldAddress="当前位置:"
    /**
     * Runs on the Timer's thread: each tick advances progress by one point while playing, and at
     * the end it pauses, restores the stop icon and rewinds to 0 on the UI thread.
     */
    inner class TrailTask : TimerTask() {
        override fun run() {
            if (!isPause) {
                if (findViewById<AppCompatSeekBar>(R.id.seekBar).progress < findViewById<AppCompatSeekBar>(R.id.seekBar).max) {
                    findViewById<AppCompatSeekBar>(R.id.seekBar).incrementProgressBy(1)
                } else {
                    runOnUiThread {
                        isPause=true
                        findViewById<ImageView>(R.id.img_status).setImageResource(R.mipmap.stop)
                        findViewById<AppCompatSeekBar>(R.id.seekBar).progress = 0
                    }
                }
            }
        }

    }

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

    /**
     * Holds the track subscriptions; clear() in onDestroy disposes them all.
     */
    private var allRequest = CompositeDisposable()

    private fun addSubscription(request: Disposable) {
        allRequest.add(request)
    }


    /**
     * Stops polling, requests and the playback timer before the map view is destroyed, so no
     * callback reaches a destroyed map.
     */
    override fun onDestroy() {
        vehRequest?.dispose()
        vehInfoRequest?.dispose()
        timeVehRequest?.dispose()
        loopVehRequest?.dispose()
        allRequest.clear()
        cancelPlay()
        mapView.onDestroy()
        super.onDestroy()
    }

    /**
     * Does nothing while a timer exists. The first tick comes after 10 ms, then one comes every
     * timeInterval ms; a new TimerTask is needed because a cancelled one cannot be scheduled
     * again.
     */
    private fun play() {
        if (timer == null) {
            timer = Timer()
            if (timerTask == null) {
                timerTask = TrailTask()
            }
            timer?.schedule(timerTask, 10, timeInterval)
        }
    }

    /**
     * Both references are set to null after cancelling, so the next play() builds a new Timer and
     * task.
     */
    private fun cancelPlay() {
        timerTask?.cancel()
        timer?.cancel()
        timerTask = null
        timer = null
    }

}
