/*
 * Shows a live vehicle-monitoring map. It loads the vehicle list once and keeps one marker per
 * device number, and if any vehicle has coordinates it starts a ten-second polling loop that
 * re-fetches the list and re-applies it. Maps keyed by device number hold the markers, alarm
 * circles and animators, so each poll updates existing objects instead of adding new ones. Tapping
 * a marker records the selected device, fetches its info and opens a dialog; hiding or showing
 * that dialog moves the map's center point and redraws the marker icon. Lifecycle callbacks
 * forward to MapView and stop or restart polling according to isLooping.
 */
package com.jaltelio.driver_client_new.ui.fragment

import android.Manifest
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.amap.api.location.AMapLocation
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.jaltelio.common_library.utils.AnimatorUtils
import com.jaltelio.common_library.utils.ScreenUtils
import com.jaltelio.common_library.utils.ViewUtil
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseFragment
import com.jaltelio.driver_client_new.dialog.VehInfoView
import com.jaltelio.driver_client_new.model.response.VehData
import com.jaltelio.driver_client_new.model.response.VehInfoModel
import com.jaltelio.driver_client_new.model.response.VehListModel
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.MapUtils
import com.jaltelio.driver_client_new.utils.RetrofitManager

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import pub.devrel.easypermissions.EasyPermissions

class MonitorFragment : BaseFragment(), View.OnClickListener, EasyPermissions.PermissionCallbacks {

    private lateinit var mapView: MapView
    private lateinit var mAMap: AMap
    /**
     * Holds whichever vehicle-list request ran last, initial or polled; each poll tick disposes
     * it before storing the new one, so only the most recent request can be running.
     */
    internal var vehRequest: Disposable? = null
    private var vehInfoRequest: Disposable? = null

    /**
     * Screen size is read once when the fragment is constructed and is later used as the pixel
     * reference for setPointToCenter.
     */
    private val screenHeight = ScreenUtils.getScreenHeight()
    private val screenWidth = ScreenUtils.getScreenWidth()
    private val dp50 = ScreenUtils.dpToPx(50)
    /**
     * Lets only the first location fix after enabling my-location move the camera; the permission
     * grant and the map reset set it back to true.
     */
    private var isFirstLocation = true

    private val vehMarkerMap = HashMap<String, Marker>()
    /**
     * An empty value means no vehicle is selected; it is passed to MapUtils.getVehView on every
     * redraw so the selected marker's icon can differ.
     */
    private var curDeviceNo = ""
    private var loopVehRequest: Disposable? = null
    /**
     * Set once polling starts and cleared only in onDestroy; onResume and onHiddenChanged read it
     * to decide whether to restart polling.
     */
    private var isLooping = false

    private val animatorMap = HashMap<String, ValueAnimator>()
    private val circleMap = HashMap<String, ArrayList<Circle>>()
    /**
     * Both start at 15.0 but are recomputed from scalePerPixel before use; at 2 map units per
     * pixel they become 30 and the five rings sit at 30, 60, 90, 120 and 150.
     */
    private var mCenterRadius = 15.0
    private var mInterval = 15.0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_monitor, container, false)
        mapView = view.findViewById(R.id.mapView) as MapView
        // MapView.onCreate must run before mapView.map is read on the next line.
        mapView.onCreate(savedInstanceState)
        mAMap = mapView.map
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Forwarding the bundle lets the MapView restore its own state through the
        // savedInstanceState passed to onCreate.
        mapView.onSaveInstanceState(outState)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    private fun initView() {
        mAMap.uiSettings.isCompassEnabled = true
        mAMap.uiSettings.isRotateGesturesEnabled = false
        mAMap.uiSettings.isZoomControlsEnabled = false
        mAMap.uiSettings.isScaleControlsEnabled = false
        mAMap.setOnMyLocationChangeListener(myLocationChangeListener)
        mAMap.setOnMarkerClickListener(mMarkerClickListener)

        // initView runs from onViewCreated, so view is already set here.
        view!!.findViewById<ImageView>(R.id.btnLocation).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.btnPlus).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.btnMinus).setOnClickListener(this)

        // The camera first goes to the stored user coordinates; addVeh later animates it to each
        // new vehicle, so it ends on the last vehicle added.
        showDefaultLocation()
        getVeh()
    }

    private val mMarkerClickListener = AMap.OnMarkerClickListener {
        // Debounced taps are ignored, and only markers tagged "veh" are handled; returning true
        // tells AMap the click is consumed.
        if (!ViewUtil.isFastClick()) {
            when (it.snippet) {
                "veh" -> {
                    val veh = it.`object` as VehData
                    curDeviceNo = veh.deviceNo
                    getVehInfo()
                }
            }
        }
        return@OnMarkerClickListener true
    }

    private fun getVehInfo() {
        // The device is taken at the tap, and a tap on another marker cancels this request, so
        // the dialog opens only for the device whose details arrived.
        val deviceNo = curDeviceNo
        vehInfoRequest?.dispose()
        vehInfoRequest = RetrofitManager.apiHelper
            .getVehicleInfo(deviceNo)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                showInfo(deviceNo, it)
            }, {
                it.printStackTrace()
            })
    }

    private fun showInfo(deviceNo: String, model: VehInfoModel) {
        VehInfoView(model, dp50).apply {
            setOnHiddenChangedListener(object : VehInfoView.OnHiddenChangedListener {
                override fun onHiddenChanged(hidden: Boolean) {
                    // The VehData is read from the marker when the callback fires, so it reflects
                    // the latest poll.
                    val data = vehMarkerMap[deviceNo]?.`object` as VehData
                    if (hidden) {
                        curDeviceNo = ""
                        mAMap.setPointToCenter(screenWidth / 2, screenHeight / 2)
                    } else {
                        curDeviceNo = deviceNo
                        // Moving the center to a quarter of the screen height keeps the vehicle
                        // above the dialog; on a 1920 px screen the center's y becomes 480.
                        mAMap.setPointToCenter(screenWidth / 2, screenHeight / 4)
                    }
                    // The icon is redrawn after curDeviceNo changes, so the selected look is
                    // applied when the dialog shows and removed when it hides.
                    vehMarkerMap[deviceNo]?.setIcon(MapUtils.getVehView(this@MonitorFragment.context, data, curDeviceNo))

                    mAMap.animateCamera(CameraUpdateFactory.newLatLng(vehMarkerMap[deviceNo]?.position))
                }
            })
        }.show(childFragmentManager, "veh")
    }

    private fun getVeh() {

        vehRequest = RetrofitManager.apiHelper
            .getVehicle()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                showVeh(it)
            }, {
                it.printStackTrace()
                // The poll tries again, so the vehicles appear once the network is back.
                toast(DataServer.NETWORK_ERROR_MESSAGE)
                loopVeh()
            })
    }

    private fun loopVeh() {
        // Both subscriptions are disposed first, because loopVeh is called from several places and
        // would otherwise run two pollers.
        vehRequest?.dispose()
        loopVehRequest?.dispose()

        isLooping = true

        // The first tick fires after 10 s and then every 10 s; each tick disposes the request of
        // the tick before, starts a new one and stores it in vehRequest. Ticks run on the main
        // thread, where the disposals happen, so no tick can store a request after its poll was
        // stopped.
        loopVehRequest = Observable.interval(
            10,
            10,
            TimeUnit.SECONDS
        ).observeOn(AndroidSchedulers.mainThread()).subscribe({
            vehRequest?.dispose()
            vehRequest = RetrofitManager.apiHelper
                .getVehicle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showLoopContent(it)
                }, {
                    it.printStackTrace()
                })
        },{
            it.printStackTrace()
        })
    }

    fun showLoopContent(model: VehListModel) {
        // Polled results skip entries with a null or empty latitude and, unlike showVeh, do not
        // check the response code.
        model.data?.filter {
            !it.point.lat.isNullOrEmpty()
        }?.forEach {
            addVeh(it)
        }
    }

    private fun showVeh(model: VehListModel) {
        // Vehicles are drawn only when the code equals 9200; any other code shows the response
        // message as a toast.
        if (model.code == 9200) {
            var count = 0
            model.data?.filter {
                !it.point.lat.isNullOrEmpty()
            }?.forEach {
                count++
                addVeh(it)
            }

            // Polling starts only if at least one vehicle has a latitude: with three entries of
            // which one has a lat, count is 1 and loopVeh runs.
            if (count > 0) loopVeh()


        } else {
            toast(model.msg)
        }
    }

    private fun addVeh(veh: VehData) {
        val vehView = MapUtils.getVehView(context, veh, curDeviceNo)

        // An existing marker is updated in place, so the lookups in the click listener and in
        // showInfo keep finding the same Marker.
        if (vehMarkerMap.keys.contains(veh.deviceNo)) {
            vehMarkerMap[veh.deviceNo]?.setIcon(vehView)
            vehMarkerMap[veh.deviceNo]?.position = veh.latLng
            vehMarkerMap[veh.deviceNo]?.`object` = veh
        } else {
            val options = MarkerOptions().apply {
                icon(vehView)
                position(veh.latLng)
                infoWindowEnable(false)
                // Places the geographic point at the horizontal center of the icon, 70% of the way
                // down.
                anchor(0.5f, 0.7f)
                // The snippet serves as a tag that the marker click listener matches.
                snippet("veh")
            }

            mAMap.addMarker(options).apply {
                `object` = veh
                vehMarkerMap[veh.deviceNo] = this
            }
            // Only a vehicle seen for the first time moves the camera, so a poll leaves the view
            // where the driver put it.
            mAMap.animateCamera(CameraUpdateFactory.newLatLng(veh.latLng))
        }

        // This is called for every vehicle, even offline ones, so rings left from an earlier poll
        // get cleared.
        addAlarmWaves(veh)
    }

    // Draws animated rings around a vehicle that is online and in alarm state
    private fun addAlarmWaves(veh: VehData) {

        // Turns 15 screen pixels into map units, so the ring spacing looks the same at any zoom
        // level.
        mCenterRadius = mAMap.scalePerPixel * 15.0
        mInterval = 15.0 * mAMap.scalePerPixel

        val location = veh.latLng

        val circleList = circleMap[veh.deviceNo]
        var animator = animatorMap[veh.deviceNo]

        // The old animator and circles are cleared before the early return below, so a vehicle
        // that left alarm or went offline loses its rings.
        animator?.cancel()

        circleList?.run {
            if (isNotEmpty()) {
                forEachIndexed { index, circle ->
                    circle.remove()
                }
                clear()
            }
        }

        // Rings are drawn only when both alarmStatus and onLineFlag are nonzero.
        if (veh.alarmStatus == 0 || veh.onLineFlag == 0) return

        val circles = ArrayList<Circle>()
        for (i in 0 until 5) {
            val r = mCenterRadius + mInterval * i
            val circle = MapUtils.addCircle(location, r, mAMap)
            circles.add(circle)
        }
        circleMap[veh.deviceNo] = circles

        // For values 0 to 50, each update adds the value to every ring's radius and fades the
        // colors; at 50 the stroke alpha is 5 and the fill alpha is 25.
        animator = AnimatorUtils.getValueAnimator(
            0,
            50,
            ValueAnimator.AnimatorUpdateListener {
                val progress = it.animatedValue as Int
                circles.forEachIndexed { index, circle ->
                    mCenterRadius = mAMap.scalePerPixel * 15.0
                    mInterval = mAMap.scalePerPixel * 15.0

                    circle.run {
                        radius = progress + mCenterRadius + mInterval * index
                        strokeColor = Color.argb(55 - progress, 255, 0, 84)
                        fillColor = Color.argb(75 - progress, 247, 209, 222)
                    }
                }
            }
        )

        // The animator is stored so that the next update for this device can cancel it.
        animatorMap[veh.deviceNo] = animator
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
        // Polling restarts only when it was running before and DataServer.currentIndex is 0.
        if (isLooping && DataServer.currentIndex == 0) {
            Log.d("==LoopStartFrom:", "onResume")
            loopVeh()
        }
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Polling stops while the fragment is hidden and resumes when it is shown again, but only
        // if it had started.
        if (hidden) {
            vehRequest?.dispose()
            loopVehRequest?.dispose()
            Log.d("==LoopStopFrom:", "onHiddenChanged:$hidden")
        } else if (isLooping) {
            loopVeh()
            Log.d("==LoopStartFrom:", "onHiddenChanged:$hidden")
        }
    }

    override fun onStop() {
        super.onStop()
        // Polling stops here but isLooping stays true, so onResume can restart it.
        vehRequest?.dispose()
        loopVehRequest?.dispose()
    }

    override fun onDestroy() {
        // isLooping is cleared first so that no later callback restarts polling.
        isLooping = false

        vehRequest?.dispose()
        vehInfoRequest?.dispose()
        loopVehRequest?.dispose()

        mapView.onDestroy()
        super.onDestroy()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnLocation -> performLocation()
            R.id.btnPlus -> mAMap.animateCamera(CameraUpdateFactory.zoomIn())
            R.id.btnMinus -> mAMap.animateCamera(CameraUpdateFactory.zoomOut())
        }
    }

    private fun performResetMap() {
        // Clears the markers and all requests, then reloads the default camera and the vehicle
        // list, which restarts polling as in the first load.
        isFirstLocation = true
        vehMarkerMap.clear()
        vehRequest?.dispose()
        vehInfoRequest?.dispose()
        loopVehRequest?.dispose()

        mAMap.clear()
        mAMap.isMyLocationEnabled = false
        showDefaultLocation()
        getVeh()
    }

    private fun showDefaultLocation() {
        val lat = DataServer.mUserLat.toDouble()
        val lng = DataServer.mUserLon.toDouble()

        val update = CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), 12.0f)
        mAMap.animateCamera(update)
    }

    private fun performLocation() {
        askPermissionOfLocation()
    }

    private fun askPermissionOfLocation() {
        // Request code 1001 must match the branches in onPermissionsGranted and
        // onPermissionsDenied.
        EasyPermissions.requestPermissions(
            this,
            "实时监控需要获取您的位置权限,请允许获取您的位置信息",
            DataServer.ACCESS_FINE_LOCATION_CODE,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        when (requestCode) {
            DataServer.ACCESS_FINE_LOCATION_CODE -> {
                toast("定位权限获取失败,定位功能不可用！")
                // Opens this app's system settings page so the user can grant the permission by
                // hand.
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = Uri.fromParts("package", context?.packageName, null)
                intent.data = uri
                startActivity(intent)
            }
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        when (requestCode) {
            DataServer.ACCESS_FINE_LOCATION_CODE -> {
                // Resetting the flag makes the first fix after enabling my-location recenter the
                // map.
                isFirstLocation = true
                val myLocationStyle = MyLocationStyle()
                myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER)
                mAMap.setMyLocationStyle(myLocationStyle)
                mAMap.isMyLocationEnabled = true
            }
        }
    }

    private val myLocationChangeListener = AMap.OnMyLocationChangeListener {
        // The platform Location is wrapped in an AMapLocation to read its errorCode; only
        // errorCode 0 is handled.
        val aMapLocation = AMapLocation(it)
        if (aMapLocation.errorCode == 0) {
            val lat = it.latitude
            val lng = it.longitude

            val latLng = LatLng(lat, lng)
            if (isFirstLocation) {
                isFirstLocation = false
                mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12.0f))

            }

        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding the result is what makes EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            this
        )

    }

}
