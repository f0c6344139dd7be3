/*
 * Runs a driver's task screen. It polls the task record and uses its numeric state and open time
 * to choose which panels, map and slide action are shown, then turns a completed slide into a
 * state-update request. Two RxJava interval streams hand their ticks to consumers that receive
 * this fragment: the task poll fires every 10 s from the start, and the vehicle poll fires every
 * 10 s after a 10 s delay. showTaskInfo and showLoopContent are the internal methods that render a
 * task record and a vehicle list. A route is downloaded and drawn only when the state moves into a
 * map state. A successful update restarts the task poll so the new state appears at once, and
 * onDestroy disposes every stream and releases the map, speech engine and location client.
 */
package com.jaltelio.driver_client_new.ui.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Poi
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.navi.AmapNaviPage
import com.amap.api.navi.AmapNaviParams
import com.amap.api.navi.AmapNaviType
import com.amap.api.navi.AmapPageType
import com.iflytek.cloud.SpeechSynthesizer
import com.iflytek.cloud.msc.util.log.DebugLog
import com.jaltelio.MyApplication
import com.jaltelio.common_library.utils.DialogUtil
import com.jaltelio.common_library.utils.ViewUtil
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseFragment
import com.jaltelio.driver_client_new.model.request.UpdateTaskBody
import com.jaltelio.driver_client_new.model.response.CheckResultModel
import com.jaltelio.driver_client_new.model.response.ResultModel
import com.jaltelio.driver_client_new.model.response.RouteContentModel
import com.jaltelio.driver_client_new.model.response.TaskInfoModel
import com.jaltelio.driver_client_new.model.response.TotalCostModel
import com.jaltelio.driver_client_new.model.response.VehData
import com.jaltelio.driver_client_new.model.response.VehListModel
import com.jaltelio.driver_client_new.net.ExceptionHandler
import com.jaltelio.driver_client_new.ui.activity.TaskCompleteDetailActivity
import com.jaltelio.driver_client_new.ui.activity.TaskDetailActivity
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.MapUtils
import com.jaltelio.driver_client_new.utils.RetrofitManager
import com.jaltelio.driver_client_new.view.slide.SlideView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import pub.devrel.easypermissions.EasyPermissions

/**
 * Acts as the click listener for the phone, route, detail and navigation views. It also takes the
 * EasyPermissions callbacks for request code 1001.
 */
class FragmentTaskDetail : BaseFragment(), View.OnClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * Assigned in onCreateView, which must run before any lifecycle method forwards to it. mAMap
     * is the controller taken from it, used for markers, the polyline and the camera.
     */
    private lateinit var mapView: MapView
    private lateinit var mAMap: AMap

    /**
     * Copied from each successful task poll and sent in the UpdateTaskBody built by updateState.
     */
    private var orderNo: String? = null
    /**
     * Sent to the server by checkPosition when the driver slides in state 3.
     */
    private var deviceNo: String? = null
    /**
     * Re-read from the host activity on every getTaskDetail and getTaskTotalTimeAndMiles call. An
     * empty value makes both return without starting a request.
     */
    internal var taskNo = ""
    /**
     * Null or empty means the task has not started. This overrides the numeric state both in
     * showTaskInfo and in the slide listener, which then always sends -1.
     */
    private var openTime: String? = null
    /**
     * In state 1, an empty value keeps the waiting animation running. A non-empty value triggers
     * the spoken and written loading prompt.
     */
    private var fieldName: String? = null
    /**
     * Falls back to an empty string when contactPhone is null, so callPhone always receives a
     * non-null number.
     */
    private var phone = ""
    /**
     * Every use goes through ?., so show and dismiss do nothing while this is null.
     */
    private var loadingDialog: Dialog? = null

    /**
     * The start position comes from the one-shot location fix. The end position and name come from
     * showRouteInfo: the site on the outward leg, the departure point in state 9.
     */
    private var mStartLatLng: LatLng? = null
    private var mEndLatLng: LatLng? = null
    private var mStartName: String? = null
    private var mEndName: String? = null
    /**
     * The last state received from the server. getRoute, showRouteInfo and the slide listener read
     * it, so it must be set before getRoute runs.
     */
    private var currentState = 0
    /**
     * Route points currently drawn. getRoute clears it before each fetch, so points from an
     * earlier route never add to a new one.
     */
    private val mGpsList = ArrayList<LatLng>()
    private val wayPoints = ArrayList<Poi>()

    private var mSynthesizer: SpeechSynthesizer? = null

    /**
     * Reset to false on every call to showTaskInfo. It becomes true only in the not-started layout
     * and states 0 to 2, and the route icon's click handler checks it.
     */
    private var canShowRoute = false

    /**
     * Copied from the task record and sent back in every state update.
     */
    private var vehicleId: String? = null

    /**
     * Holds the latest total mileage and time request. getTaskDetail and onDestroy dispose it.
     */
    internal var request: Disposable? = null
    private var loopTaskRequest: Disposable? = null         //获取任务详情网络请求
    private var updateStateRequest: Disposable? = null      //更新任务状态网络请求
    /**
     * Disposed together with loopVehRequest when the vehicle poll is restarted and in onDestroy.
     */
    internal var vehRequest: Disposable? = null             //获取车辆位置网络请求
    private var loopVehRequest: Disposable? = null          //获取车辆位置网络请求

    /**
     * Created in onViewCreated. A location fix is started only from onPermissionsGranted.
     */
    private lateinit var mLocationClient: AMapLocationClient
    /**
     * Only a fix with error code 0 is used. It becomes the start position and immediately opens
     * the navigation page; a failed fix is ignored silently.
     */
    private val mLocationListener = object : AMapLocationListener {
        override fun onLocationChanged(location: AMapLocation?) {
            if (location != null) {
                if (location.errorCode == 0) {
                    mStartLatLng = LatLng(location.latitude, location.longitude)
                    beginMapNavi()
                }
            }
        }

    }

    /**
     * The saved state must reach MapView.onCreate before the map controller is read. The map SDK
     * requires the view's lifecycle to be forwarded from the fragment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_task_detail, container, false)
        mapView = view.findViewById(R.id.map) as MapView
        mapView.onCreate(savedInstanceState)
        mAMap = mapView.map//初始化地图控制器对象
        return view
    }

    /**
     * The order matters. The speech engine is created before any poll can call speak, and the
     * slide listener and location client exist before results arrive. Both polls start last, after
     * the map settings are applied.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initSpeech()
        initSlideView()

        requireView().findViewById<FrameLayout>(R.id.flPhone).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgRoute).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnDetail).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgNavi).setOnClickListener(this)

        mLocationClient = AMapLocationClient(context)
        mLocationClient.setLocationListener(mLocationListener)

        loadingDialog = context?.let { DialogUtil.loadingDialog(it) }

        // The compass is shown, rotation gestures are turned off so the map stays north-up, and
        // the built-in zoom and scale controls are hidden.
        mAMap.uiSettings.isCompassEnabled = true
        mAMap.uiSettings.isRotateGesturesEnabled = false
        mAMap.uiSettings.isZoomControlsEnabled = false
        mAMap.uiSettings.isScaleControlsEnabled = false

        // The task poll's first tick fires at once, while the vehicle poll's first tick comes 10 s
        // later.
        getTaskDetail()
        getVehPosition()
    }

    /**
     * The colour state list is loaded from a drawable resource id, hence the ResourceType
     * suppression. The slider starts enabled until the first task poll decides whether the current
     * state allows a slide.
     */
    @SuppressLint("ResourceType")
    private fun initSlideView() {
        val slideColor = resources.getColorStateList(R.drawable.slide_color_bg)
        requireView().findViewById<SlideView>(R.id.slider).setSlideBackgroundColor(slideColor)
        requireView().findViewById<SlideView>(R.id.slider).setOnSlideCompleteListener(mSlideCompleteListener)
        requireView().findViewById<SlideView>(R.id.slider).isEnabled = true
    }

    //语音合成
    private fun initSpeech() {
        // Builds the speech synthesizer from the application instance. Clearing "params" with null
        // comes first so the voice, speed, pitch, volume, engine and output settings that follow
        // are the only ones in effect; reversing that order would wipe them.
        DebugLog.setShowLog(true)
        mSynthesizer = SpeechSynthesizer.createSynthesizer(MyApplication.instance, initListener)
        mSynthesizer?.setParameter("params", null)			// 清空参数
        mSynthesizer?.setParameter("voice_name", "xiaoyan")	// 设置音色
        mSynthesizer?.setParameter("speed", "50")		         // 设置语速
        mSynthesizer?.setParameter("pitch", "50")		         // 设置语调
        mSynthesizer?.setParameter("volume", "50")		         // 设置音量
        mSynthesizer?.setParameter("engine_type", "cloud")
        mSynthesizer?.setParameter("stream_type", "3")
        mSynthesizer?.setParameter("request_audio_focus", "false")
        mSynthesizer?.setParameter("audio_format", "pcm")
        // Synthesized audio is also written as PCM to a file under the external storage root.
        mSynthesizer?.setParameter("tts_audio_path", Environment.getExternalStorageDirectory().toString() + "/msc/tts.pcm")
    }

    /**
     * Both listeners are created with the fragment, so they already exist when initSpeech and
     * speak use them.
     */
    private val initListener = FragmentTaskDetailInitListener
    private val mSynthesizerListener = FragmentTaskDetailSynthesizerListener()

    /**
     * 获取任务详情
     */
    private fun getTaskDetail() {
        // The cast assumes the host is TaskDetailActivity; any other host throws
        // ClassCastException. Disposing request and the old loop first ensures only one task poll
        // runs. Ticks are emitted at 0 s, 10 s, 20 s and so on and handled on the main thread,
        // where the disposals happen too.
        taskNo = (activity as TaskDetailActivity).taskNo
        if (taskNo.isEmpty()) return

        request?.dispose()
        loopTaskRequest?.dispose()
        loopTaskRequest = Observable.interval(0, 10, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(FragmentTaskDetailGetTaskDetailConsumer(this), FragmentTaskDetailGetTaskDetailErrorHandler)
    }

    /**
     * 显示任务详情
     * @param model TaskInfoModel
     */
    internal fun showTaskInfo(model: TaskInfoModel) {
        // For code 1 it copies the record into the fields, fills the text views, asks getRoute for
        // a map route, then picks one layout. Every branch sets each view's visibility explicitly,
        // because the same views are reused on every poll and stale panels from the last state
        // would otherwise remain. Example: open time set and state 3 shows the map, navigation
        // icon and end panel, with the slide enabled for arrival. For any other code only
        // canShowRoute changes.
        val activity = activity as TaskDetailActivity
        // Assumes the waiting image's drawable is an AnimationDrawable; the cast throws otherwise.
        val drawable = requireView().findViewById<ImageView>(R.id.imgWaiting).drawable as AnimationDrawable

        // Cleared first so any state that does not set it again, and any failed response, disables
        // the route icon.
        canShowRoute = false
        if (model.code == 1) {
            deviceNo = model.data.deviceNo
            currentState = model.data.state
            orderNo = model.data.orderNo
            fieldName = model.data.fieldName
            openTime = model.data.openTime
            vehicleId = model.data.vehicleId
            phone = model.data.contactPhone ?: ""

            requireView().findViewById<TextView>(R.id.tvSiteName).text = model.data.siteName
            requireView().findViewById<TextView>(R.id.tvSiteName1).text = model.data.siteName
            // The enterprise-name view gets siteName and the second site view gets enterpriseName.
            // State 9 later reassigns the first site view on the same pass.
            requireView().findViewById<TextView>(R.id.tvEnterpriseName).text = model.data.siteName
            requireView().findViewById<TextView>(R.id.tvSiteName2).text = model.data.enterpriseName
            requireView().findViewById<TextView>(R.id.tvTaskNo).text = model.data.taskNo
            requireView().findViewById<TextView>(R.id.tvConstructTime).text = model.data.construcTime
            requireView().findViewById<TextView>(R.id.tvLoadTime).text = model.data.loadTime
            requireView().findViewById<TextView>(R.id.tvFiledName).text = model.data.fieldName
            // Called before the layout is chosen, with currentState already updated. getRoute
            // itself returns at once unless the state changed since the last drawn route.
            getRoute(model.data.routeId, model.data.routeType)

            // An empty open time wins over any state value. The screen shows the waiting panel and
            // an enabled slide, whose completion sends state -1.
            if (openTime.isNullOrEmpty()) { //未开工
                requireView().findViewById<TextView>(R.id.tvBroadcast).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.lay_task_end).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.btnDetail).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.imgWaiting).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.layStartEnd).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.layEnd).visibility = View.GONE
                requireView().findViewById<MapView>(R.id.map).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.imgOverSpeed).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.imgNavi).visibility = View.GONE
                canShowRoute = true

                requireView().findViewById<LinearLayout>(R.id.lay_tasking).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.imgRoute).visibility = View.VISIBLE
                requireView().findViewById<SlideView>(R.id.slider).visibility = View.VISIBLE
                // Overwrites the field name set a few lines earlier, so the waiting text is shown
                // until work has begun.
                requireView().findViewById<TextView>(R.id.tvFiledName).text = "等待中"

                requireView().findViewById<ImageView>(R.id.imgWaiting).visibility = View.VISIBLE
                drawable.start()

                requireView().findViewById<SlideView>(R.id.slider).setText("开始任务")
                enableSlide()
            } else {
                // A state outside 0 to 10 matches no branch and leaves the previous layout as it
                // was.
                when (model.data.state) {
                    0 -> {
                        requireView().findViewById<TextView>(R.id.tvBroadcast).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.lay_task_end).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.btnDetail).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgWaiting).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.layStartEnd).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.layEnd).visibility = View.GONE
                        requireView().findViewById<MapView>(R.id.map).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgOverSpeed).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgNavi).visibility = View.GONE
                        canShowRoute = true

                        requireView().findViewById<LinearLayout>(R.id.lay_tasking).visibility = View.VISIBLE
                        requireView().findViewById<ImageView>(R.id.imgRoute).visibility = View.VISIBLE
                        requireView().findViewById<SlideView>(R.id.slider).visibility = View.VISIBLE
                        // This branch runs only when openTime is non-empty, because of the outer
                        // check. The slide therefore shows the loading text and stays disabled in
                        // state 0.
                        if (openTime.isNullOrEmpty()) {
                            requireView().findViewById<SlideView>(R.id.slider).setText("开始任务")
                            enableSlide()
                        } else {
                            requireView().findViewById<SlideView>(R.id.slider).setText("已到达装料口，开始装料")
                            disableSlide()
                        }

                        requireView().findViewById<TextView>(R.id.tvFiledName).text = "等待中"

                        requireView().findViewById<ImageView>(R.id.imgWaiting).visibility = View.VISIBLE
                        drawable.start()
                    }
                    // State 1: the slide is enabled and moves to state 2. The loading-field name
                    // decides between the waiting animation and the broadcast.
                    1 -> {
                        requireView().findViewById<LinearLayout>(R.id.lay_task_end).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.btnDetail).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.layStartEnd).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.layEnd).visibility = View.GONE
                        requireView().findViewById<MapView>(R.id.map).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgOverSpeed).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgNavi).visibility = View.GONE
                        canShowRoute = true

                        requireView().findViewById<LinearLayout>(R.id.lay_tasking).visibility = View.VISIBLE
                        requireView().findViewById<SlideView>(R.id.slider).visibility = View.VISIBLE
                        requireView().findViewById<ImageView>(R.id.imgRoute).visibility = View.VISIBLE
                        requireView().findViewById<SlideView>(R.id.slider).setText("已到达装料口，开始装料")
                        enableSlide()

                        if (fieldName.isNullOrEmpty()) {
                            requireView().findViewById<TextView>(R.id.tvFiledName).text = "等待中"
                            requireView().findViewById<ImageView>(R.id.imgWaiting).visibility = View.VISIBLE
                            drawable.start()
                        } else {
                            drawable.stop()
                            requireView().findViewById<ImageView>(R.id.imgWaiting).visibility = View.GONE
                        }
                        if (fieldName.isNullOrEmpty()) {
                            requireView().findViewById<TextView>(R.id.tvBroadcast).visibility = View.GONE
                        } else {
                            // This runs on every poll while the field name is set, so the prompt
                            // is spoken again every 10 s. speak cuts off the previous utterance
                            // first.
                            speak("请赶往${fieldName}装料口装料")
                            requireView().findViewById<TextView>(R.id.tvBroadcast).text = "请赶往${fieldName}装料口装料"
                            requireView().findViewById<TextView>(R.id.tvBroadcast).visibility = View.VISIBLE
                        }
                    }
                    // State 2: the slide is enabled and moves to state 3. The map stays hidden,
                    // because getRoute never fetches in this state.
                    2 -> {
                        requireView().findViewById<TextView>(R.id.tvBroadcast).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.lay_task_end).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.btnDetail).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgWaiting).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.layStartEnd).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.layEnd).visibility = View.GONE
                        requireView().findViewById<MapView>(R.id.map).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgOverSpeed).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgNavi).visibility = View.GONE
                        canShowRoute = true

                        requireView().findViewById<LinearLayout>(R.id.lay_tasking).visibility = View.VISIBLE
                        requireView().findViewById<SlideView>(R.id.slider).visibility = View.VISIBLE
                        requireView().findViewById<SlideView>(R.id.slider).setText("已完成装料，开始运输")
                        requireView().findViewById<ImageView>(R.id.imgRoute).visibility = View.VISIBLE
                        enableSlide()
                    }
                    // State 3 is the outward trip. The map, navigation icon and end panel are
                    // shown, and completing the slide runs checkPosition instead of updating
                    // directly.
                    3 -> {
                        requireView().findViewById<TextView>(R.id.tvBroadcast).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.lay_tasking).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.lay_task_end).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.btnDetail).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgRoute).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgWaiting).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.layStartEnd).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgOverSpeed).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgNavi).visibility = View.VISIBLE
                        activity.disableScrollHorizontal()

                        requireView().findViewById<MapView>(R.id.map).visibility = View.VISIBLE
                        requireView().findViewById<SlideView>(R.id.slider).visibility = View.VISIBLE
                        requireView().findViewById<SlideView>(R.id.slider).setText("到达目的地")
                        requireView().findViewById<LinearLayout>(R.id.layEnd).visibility = View.VISIBLE
                        enableSlide()
                    }
                    // State 4 shows the same map layout as 3 but disables the slide. The slide
                    // listener has no case for 4, so the screen waits for the server to change
                    // state.
                    4 -> {
                        requireView().findViewById<TextView>(R.id.tvBroadcast).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.lay_tasking).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.lay_task_end).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.btnDetail).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgRoute).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgWaiting).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.layStartEnd).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgOverSpeed).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgNavi).visibility = View.VISIBLE
                        activity.disableScrollHorizontal()

                        requireView().findViewById<MapView>(R.id.map).visibility = View.VISIBLE
                        requireView().findViewById<SlideView>(R.id.slider).visibility = View.VISIBLE
                        requireView().findViewById<SlideView>(R.id.slider).setText("开始卸料")
                        requireView().findViewById<LinearLayout>(R.id.layEnd).visibility = View.VISIBLE
                        disableSlide()
                    }
                    // State 5: the slide is enabled and leads to state 8.
                    5 -> {
                        requireView().findViewById<TextView>(R.id.tvBroadcast).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.lay_tasking).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.lay_task_end).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.btnDetail).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgRoute).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgWaiting).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.layStartEnd).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgOverSpeed).visibility = View.GONE
                        activity.disableScrollHorizontal()

                        requireView().findViewById<ImageView>(R.id.imgNavi).visibility = View.VISIBLE
                        requireView().findViewById<MapView>(R.id.map).visibility = View.VISIBLE

                        requireView().findViewById<SlideView>(R.id.slider).visibility = View.VISIBLE
                        requireView().findViewById<SlideView>(R.id.slider).setText("开始卸料")
                        requireView().findViewById<LinearLayout>(R.id.layEnd).visibility = View.VISIBLE
                        enableSlide()
                    }
                    // State 6 shows the start–end panel instead of the end panel. The slide leads
                    // to state 9.
                    6 -> {
                        requireView().findViewById<TextView>(R.id.tvBroadcast).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.lay_tasking).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.lay_task_end).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.btnDetail).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgRoute).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgWaiting).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.layEnd).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgOverSpeed).visibility = View.GONE
                        activity.disableScrollHorizontal()

                        requireView().findViewById<ImageView>(R.id.imgNavi).visibility = View.VISIBLE
                        requireView().findViewById<MapView>(R.id.map).visibility = View.VISIBLE
                        requireView().findViewById<SlideView>(R.id.slider).visibility = View.VISIBLE
                        requireView().findViewById<SlideView>(R.id.slider).setText("已拒收，开始返程")
                        requireView().findViewById<LinearLayout>(R.id.layStartEnd).visibility = View.VISIBLE
                        enableSlide()
                    }
                    // State 7 shows the end summary. getTaskTotalTimeAndMiles runs on every poll
                    // while this state lasts, so the totals are fetched again every 10 s.
                    7 -> {
                        requireView().findViewById<TextView>(R.id.tvBroadcast).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.lay_tasking).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgRoute).visibility = View.GONE
                        requireView().findViewById<SlideView>(R.id.slider).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgWaiting).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.layStartEnd).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.layEnd).visibility = View.GONE
                        requireView().findViewById<MapView>(R.id.map).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgNavi).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgOverSpeed).visibility = View.GONE
                        getTaskTotalTimeAndMiles()
                        activity.disableScrollHorizontal()

                        requireView().findViewById<LinearLayout>(R.id.lay_task_end).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.btnDetail).visibility = View.VISIBLE
                    }
                    // State 8: the slide is enabled and also leads to state 9.
                    8 -> {
                        requireView().findViewById<TextView>(R.id.tvBroadcast).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.lay_tasking).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.lay_task_end).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.btnDetail).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgRoute).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgWaiting).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.layEnd).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgOverSpeed).visibility = View.GONE
                        activity.disableScrollHorizontal()

                        requireView().findViewById<ImageView>(R.id.imgNavi).visibility = View.VISIBLE
                        requireView().findViewById<MapView>(R.id.map).visibility = View.VISIBLE
                        requireView().findViewById<SlideView>(R.id.slider).visibility = View.VISIBLE
                        requireView().findViewById<SlideView>(R.id.slider).setText("已完成卸料,开始返程")
                        requireView().findViewById<LinearLayout>(R.id.layStartEnd).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.layEnd).visibility = View.VISIBLE
                        enableSlide()
                    }
                    // State 9 is the return leg; showRouteInfo draws the route reversed. The two
                    // name views are reassigned so the site view shows the enterprise name.
                    9 -> {
                        requireView().findViewById<TextView>(R.id.tvBroadcast).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.lay_tasking).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.lay_task_end).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.btnDetail).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgRoute).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgWaiting).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.layEnd).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgOverSpeed).visibility = View.GONE
                        activity.disableScrollHorizontal()

                        requireView().findViewById<MapView>(R.id.map).visibility = View.VISIBLE
                        requireView().findViewById<ImageView>(R.id.imgNavi).visibility = View.VISIBLE
                        requireView().findViewById<SlideView>(R.id.slider).visibility = View.VISIBLE
                        requireView().findViewById<SlideView>(R.id.slider).setText("已回程，任务完成")
                        requireView().findViewById<LinearLayout>(R.id.layStartEnd).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tvEnterpriseName).text = model.data.siteName
                        requireView().findViewById<TextView>(R.id.tvSiteName).text = model.data.enterpriseName
                        enableSlide()
                    }
                    // State 10 uses the same summary layout as state 7 and also fetches totals on
                    // every poll.
                    10 -> { //已完成
                        requireView().findViewById<TextView>(R.id.tvBroadcast).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.lay_tasking).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgRoute).visibility = View.GONE
                        requireView().findViewById<SlideView>(R.id.slider).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgWaiting).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.layStartEnd).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.layEnd).visibility = View.GONE
                        requireView().findViewById<MapView>(R.id.map).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgOverSpeed).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imgNavi).visibility = View.GONE
                        getTaskTotalTimeAndMiles()
                        activity.disableScrollHorizontal()

                        requireView().findViewById<LinearLayout>(R.id.lay_task_end).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.btnDetail).visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * 获取任务总耗时和总里程
     */
    private fun getTaskTotalTimeAndMiles() {
        // Uses the same host cast and empty-task guard as getTaskDetail. The subscription is
        // stored in request, so a later getTaskDetail call or onDestroy cancels a pending
        // response.
        taskNo = (activity as TaskDetailActivity).taskNo
        if (taskNo.isEmpty()) return

        request = RetrofitManager.apiOrderHelper
            .getTotalMileageAndTimes(DataServer.mUserEnterpriseId, taskNo)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<TotalCostModel> { totalMileageAndTimes ->
                showTotalMileageAndTimes(totalMileageAndTimes)
            }, FragmentTaskDetailTotalTimeErrorHandler, FragmentTaskDetailTotalTimeCompleteAction)
    }

    /**
     * On code 1 both totals are shown with their labels in front of the raw server values; any
     * other code hides both views.
     */
    private fun showTotalMileageAndTimes(model: TotalCostModel) {
        if (model.code == 1) {
            requireView().findViewById<TextView>(R.id.tvMiles).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvTotalTime).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvMiles).text = "总里程 ${model.data.totalMileage}"
            requireView().findViewById<TextView>(R.id.tvTotalTime).text = "总耗时 ${model.data.totalTime}"
        } else {
            requireView().findViewById<TextView>(R.id.tvMiles).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvTotalTime).visibility = View.GONE
        }
    }

    /**
     * 获取路线
     * @param routeId String
     * @param routeType String
     */
    private var oldState = 0
    /**
     * oldState starts at 0 and is updated only after a route has been drawn. A failed fetch is
     * therefore retried on the next poll, and an unchanged state skips the fetch. States 0, 1, 2
     * and 10 never fetch. Example: moving from 2 to 3 fetches once, later polls still in 3 return
     * at the first check, and moving to 9 fetches again.
     */
    private fun getRoute(routeId: String?, routeType: String?) {
        if (oldState == currentState) return
        if (currentState != 0 && currentState != 1 && currentState != 2 && currentState != 10) {
            // Clearing the map also removes the vehicle marker. The reference is dropped so addVeh
            // creates a new marker instead of moving a removed one.
            mGpsList.clear()
            mAMap.clear()
            mVehMarker = null

            RetrofitManager.apiOrderHelper
                .getRouteContent(DataServer.mUserEnterpriseId, routeId ?: "", routeType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<RouteContentModel> { routeInfoModel ->
                    showRouteInfo(routeInfoModel)
                }, FragmentTaskDetailGetRouteErrorHandler, FragmentTaskDetailGetRouteCompleteAction)
        }
    }

    /**
     * 显示路线
     * @param model RouteContentModel
     */
    private fun showRouteInfo(model: RouteContentModel) {
        // Runs only on code 1 and expects at least one point; an empty list throws at the index
        // lookups. In state 9 the ends swap: with 50 points the start marker goes on index 49 and
        // the end marker on index 0, and the navigation target becomes the departure point.
        if (model.code == 1) {
            var startPoint: LatLng? = null
            var endPoint: LatLng? = null

            val builder = LatLngBounds.builder()
            val pointList = model.data.getPointList()
            mGpsList.addAll(pointList)

            if (currentState == 9) {
                startPoint = mGpsList[mGpsList.size - 1]
                endPoint = mGpsList[0]
                mEndName = model.data.departureName
                mEndLatLng = mGpsList[0]
            } else {
                startPoint = mGpsList[0]
                endPoint = mGpsList[mGpsList.size - 1]
                mEndName = model.data.siteName
                mEndLatLng = mGpsList[mGpsList.size - 1]
            }

            // Marker views are inflated with no parent and turned into bitmaps by fromView. Their
            // text must therefore be set before the conversion.
            val startView = View.inflate(context, R.layout.marker_start_place_view, null)
            val endView = View.inflate(context, R.layout.marker_end_place_view, null)

            val tvMiles1: TextView = startView.findViewById(R.id.tvMiles)
            val tvPlace1: TextView = startView.findViewById(R.id.tvPlace)

            val tvPlace2: TextView = endView.findViewById(R.id.tvPlace)

            if (currentState == 9) {
                tvMiles1.text = "${model.data.mileage}Km"
                tvPlace1.text = model.data.siteName
                tvPlace2.text = model.data.departureName
            } else {
                tvMiles1.text = "${model.data.mileage}Km"
                tvPlace1.text = model.data.departureName
                tvPlace2.text = model.data.siteName
            }

            val bitmapDescriptor1 = BitmapDescriptorFactory.fromView(startView)
            val bitmapDescriptor2 = BitmapDescriptorFactory.fromView(endView)

            // Both markers are anchored at bottom centre so the pin tip sits on the point. The
            // start marker is raised to the top so it stays visible where the two overlap.
            mAMap.addMarker(
                MarkerOptions().position(startPoint).anchor(0.5f, 1f).icon(bitmapDescriptor1)
            ).setToTop()
            mAMap.addMarker(
                MarkerOptions().position(endPoint).anchor(0.5f, 1f).icon(bitmapDescriptor2)
            )

            // Every route point goes into the bounds, so the camera fits the whole line with a
            // 200-pixel margin.
            for (latLng in mGpsList) {
                builder.include(latLng)
            }

            mAMap.animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                    builder.build(),
                    200
                )
            )

            mAMap.addPolyline(
                PolylineOptions()
                    .addAll(mGpsList)
                    .color(Color.parseColor("#018AFF"))
                    .lineJoinType(PolylineOptions.LineJoinType.LineJoinRound)
                    .useGradient(true)
                    .width(18f)
            )

            // Recorded only after drawing, so getRoute skips refetching for the same state.
            oldState = currentState
        }
    }

    /**
     * 开始高德地图路线规划
     */
    private fun beginMapNavi() {
        // Only the end point from showRouteInfo is passed; the start and waypoints are null. Until
        // a route has loaded, mEndLatLng and mEndName are still null when this runs.
        val startPoint = Poi(mStartName, mStartLatLng, "")
        val endPoint = Poi(mEndName, mEndLatLng, "")
        val naviParams = AmapNaviParams(null, null, endPoint, AmapNaviType.DRIVER, AmapPageType.ROUTE)
        naviParams.setUseInnerVoice(true)
        naviParams.setMultipleRouteNaviMode(true)
        AmapNaviPage.getInstance().showRouteActivity(context, naviParams, null)
    }

    /**
     * 检测是否到达目的地
     */
    private fun checkPosition() {
        // Asks the server whether the vehicle has reached the destination. True moves straight to
        // state 4, false asks the driver to confirm, and a non-1 code does nothing. The completion
        // action dismisses the loading dialog.
        RetrofitManager.apiOrderHelper
            .checkPosition(DataServer.mUserEnterpriseId, taskNo, deviceNo)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<CheckResultModel> {
                override fun accept(model: CheckResultModel?) {
                    if (model?.code == 1) {
                        if (model.data) {
                            updateState(4)
                        } else {
                            showTip("定位显示目前您尚未到达目的地，是否确认到达目的地")
                        }
                    }
                }
            }, FragmentTaskDetailCheckPositionErrorHandler, Action { loadingDialog?.dismiss() })
    }

    /**
     * 显示提示
     * @param tip String
     */
    private fun showTip(tip: String) {
        // The confirming button also sends state 4, so the driver can report arrival even when the
        // position check disagrees.
        DialogUtil.showNoTitleDialog(
            context,
            tip,
            "已到达目的地",
            "取消",
            { updateState(4) },
            FragmentTaskDetailShowTipAction
        )
    }

    /**
     * 更新任务状态
     * @param state Int
     */
    private fun updateState(state: Int) {
        // The requested state is sent as a string together with the task, order, user and vehicle
        // ids. The loading dialog is dismissed only by the completion action.
        loadingDialog?.show()
        val body = UpdateTaskBody(null, orderNo, taskNo, DataServer.mUserId.toString(), vehicleId, state.toString(), "1")

        updateStateRequest = RetrofitManager.apiOrderHelper
            .updateState(DataServer.mUserEnterpriseId, body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<ResultModel> {
                override fun accept(model: ResultModel) {
                    showUpdateResult(model)
                }
            }, FragmentTaskDetailUpdateStateErrorHandler, Action { loadingDialog?.dismiss() })
    }

    /**
     * On success the task poll restarts with an immediate tick, so the new layout appears without
     * waiting up to 10 s. Otherwise the code and message are turned into a toast by
     * ExceptionHandler.
     */
    private fun showUpdateResult(model: ResultModel) {
        if (model.code == 1) {
            getTaskDetail()
        } else {
            toast(ExceptionHandler.handleException(model.code, model.message))
        }
    }

    /**
     * 获取车辆位置
     */
    private fun getVehPosition() {
        // Disposes any running vehicle poll so only one runs. The first tick comes 10 s after the
        // call and later ticks every 10 s.
        vehRequest?.dispose()
        loopVehRequest?.dispose()
        loopVehRequest = Observable.interval(10, 10, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(FragmentTaskDetailVehPositionConsumer(this), FragmentTaskDetailVehPositionErrorHandler)
    }

    /**
     * 显示车辆位置
     * @param model VehListModel
     */
    internal fun showLoopContent(model: VehListModel) {
        // Vehicles whose latitude is null or empty are dropped. The rest share one marker, so the
        // last vehicle in the list decides the marker's position and the speeding icon. Example:
        // with two vehicles the marker ends on the second.
        model.data?.filter { !it.point.lat.isNullOrEmpty() }?.forEach { veh -> addVeh(veh) }
    }

    /**
     * The single vehicle marker. getRoute sets it to null when it clears the map.
     */
    private var mVehMarker: Marker? = null
    /**
     * Reuses the existing marker by updating its icon, position and attached data, or creates one
     * the first time. The vehicle is attached to the marker in both paths.
     */
    private fun addVeh(veh: VehData) {
        val vehIcon = MapUtils.getVehView(context, veh, "")
        if (mVehMarker != null) {
            mVehMarker?.setIcon(vehIcon)
            mVehMarker?.setPosition(veh.latLng)
            mVehMarker?.setObject(veh)
        } else {
            val markOptions = MarkerOptions()
                .icon(vehIcon)
                .position(veh.latLng)
                .infoWindowEnable(false)
                .anchor(0.5f, 0.7f)
                .snippet("veh")

            mVehMarker = mAMap.addMarker(markOptions)
            mVehMarker?.setObject(veh)
        }

        // Only an alarm status of 1 shows the speeding icon; any other value hides it.
        // showTaskInfo hides the icon again on every task poll.
        if (veh.alarmStatus == 1) {
            requireView().findViewById<ImageView>(R.id.imgOverSpeed).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.imgOverSpeed).visibility = View.GONE
        }
    }

    /**
     * showTaskInfo calls this or disableSlide in each state branch.
     */
    private fun enableSlide() {
        requireView().findViewById<SlideView>(R.id.slider)?.isEnabled = true
    }

    private fun disableSlide() {
        requireView().findViewById<SlideView>(R.id.slider)?.isEnabled = false
    }

    /**
     * Hides every state-dependent view and disables the slide.
     */
    private fun reset() {
        requireView().findViewById<TextView>(R.id.tvBroadcast).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.lay_tasking).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.lay_task_end).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.imgRoute).visibility = View.GONE
        requireView().findViewById<SlideView>(R.id.slider).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.imgWaiting).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.layStartEnd).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.layEnd).visibility = View.GONE
        requireView().findViewById<MapView>(R.id.map).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.imgOverSpeed).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.imgNavi).visibility = View.GONE

        disableSlide()
    }

    /**
     * 语音播报
     * @param msg String
     */
    private fun speak(msg: String) {
        // Stopping first means a repeated prompt restarts rather than overlapping. The return code
        // of startSpeaking is only logged.
        mSynthesizer?.stopSpeaking()
        val code = mSynthesizer?.startSpeaking(msg, mSynthesizerListener)
        Log.d("speech code:", code.toString() + "")
    }

    /**
     * Forwards the save to the MapView, which needs this along with the other lifecycle calls
     * below.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    /**
     * Resumes the map and any paused speech. onPause pauses both.
     */
    override fun onResume() {
        super.onResume()
        mapView.onResume()
        mSynthesizer?.resumeSpeaking()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
        mSynthesizer?.pauseSpeaking()
    }

    override fun onDestroy() {
        // Releases the map first, then disposes all five subscriptions so no late response reaches
        // the view. The synthesizer is stopped before it is destroyed, and super.onDestroy runs
        // last.
        mapView.onDestroy()
        loadingDialog?.dismiss()
        updateStateRequest?.dispose()
        request?.dispose()
        loopTaskRequest?.dispose()
        vehRequest?.dispose()
        loopVehRequest?.dispose()
        mSynthesizer?.stopSpeaking()
        mSynthesizer?.destroy()
        mLocationClient.stopLocation()
        mLocationClient.onDestroy()
        super.onDestroy()
    }

    override fun onClick(p0: View?) {
        // Clicks judged too fast by ViewUtil.isFastClick are ignored.
        if (ViewUtil.isFastClick()) return

        when (p0?.id) {
            R.id.flPhone -> {
                callPhone(phone)
            }
            R.id.imgRoute -> {
                // The route screen opens only in states where showTaskInfo set canShowRoute.
                val activity = activity as TaskDetailActivity
                if (canShowRoute) {
                    activity.showRouteFragment()
                }
            }
            R.id.btnDetail -> {
                val intent = Intent(context, TaskCompleteDetailActivity::class.java)
                intent.putExtra("taskNo", taskNo)
                // Sends the user-level vehicle id from DataServer, not the vehicleId taken from
                // the task record. The transition override removes the activity change animation.
                intent.putExtra("vehicleId", DataServer.mVehicleId.toString())
                startActivity(intent)
                activity?.overridePendingTransition(0, 0)
            }
            R.id.imgNavi -> {
                beginMapNavi()
            }
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // Only request code 1001 is handled. It shows a toast and opens this app's system settings
        // page so the permission can be granted by hand.
        if (requestCode == DataServer.ACCESS_FINE_LOCATION_CODE) {
            toast("定位权限获取失败,定位功能不可用！")
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.fromParts("package", context?.packageName, null)
            intent.data = uri
            startActivity(intent)
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // Requests a single location fix. The location listener then stores it and opens
        // navigation.
        if (requestCode == DataServer.ACCESS_FINE_LOCATION_CODE) {
            loadingDialog?.show()
            val mLocationOption = AMapLocationClientOption()
            mLocationOption.isOnceLocation = true
            mLocationClient.setLocationOption(mLocationOption)
            mLocationClient.startLocation()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Passes the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied above.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * 获取定位权限
     */
    private fun askPermissionOfLocation() {
        // Uses the same request code 1001 that both permission callbacks check.
        EasyPermissions.requestPermissions(this, "实时监控需要获取您的位置权限,请允许获取您的位置信息", DataServer.ACCESS_FINE_LOCATION_CODE, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Every completed slide vibrates first. With no open time it always sends -1. Otherwise 1 goes
     * to 2, 2 to 3, 3 runs checkPosition, 5 goes to 8, 6 and 8 go to 9, and 9 goes to 10. States
     * 0, 4, 7 and 10 send nothing, because the inner check in 0 fails once open time is set.
     */
    private val mSlideCompleteListener = object : SlideView.OnSlideCompleteListener {
        override fun onSlideComplete(view: SlideView?) {
            vibrate()
            if (openTime.isNullOrEmpty()) {
                updateState(-1)
            } else {
                when (currentState) {
                    0 -> {
                        if (openTime.isNullOrEmpty()) {
                            updateState(-1)
                        }
                    }
                    1 -> {
                        updateState(2)
                    }
                    2 -> {
                        updateState(3)
                    }
                    3 -> {
                        checkPosition()
                    }
                    5 -> {
                        updateState(8)
                    }
                    6 -> {
                        updateState(9)
                    }
                    8 -> {
                        updateState(9)
                    }
                    9 -> {
                        updateState(10)
                    }
                }
            }
        }
    }

    /**
     * 震动
     */
    private fun vibrate() {
        // Vibrates for 500 ms, using VibrationEffect from API 26 and the older vibrate(long) call
        // below it. The cast throws if the fragment has no context.
        val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(500)
        }
    }
}
