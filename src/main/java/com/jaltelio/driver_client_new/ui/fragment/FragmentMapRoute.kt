/*
 * Shows a task's route on an AMap map inside the task detail screen. The map view is created in
 * onCreateView and then receives the fragment's lifecycle events (save state, resume, pause,
 * destroy), which the map SDK needs in order to run and to release its rendering. Once the view
 * exists, initView sets up the map controls and starts two chained requests. The task info request
 * supplies a route id and type, and those feed the route content request, whose points become
 * start and end markers, a camera fit and a polyline. Both requests run on the io scheduler and
 * deliver on the main thread, where all map drawing happens; both are cancelled with the view.
 */
package com.jaltelio.driver_client_new.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseFragment
import com.jaltelio.driver_client_new.model.response.RouteContentModel
import com.jaltelio.driver_client_new.model.response.TaskInfoModel
import com.jaltelio.driver_client_new.ui.activity.TaskDetailActivity
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class FragmentMapRoute : BaseFragment() {

    /**
     * Both map fields are assigned in onCreateView, so any lifecycle callback that runs before it
     * would hit an uninitialized lateinit.
     */
    private lateinit var mapView: MapView
    private lateinit var mAMap: AMap

    /**
     * The task info and route requests, cleared with the view so no reply draws on a map that is
     * gone.
     */
    private val requests = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_map, container, false)
        mapView = view.findViewById(R.id.mapView)
        // The saved bundle lets the map restore its own state, and mapView.map is read only after
        // this call.
        mapView.onCreate(savedInstanceState)
        mAMap = mapView.map
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The map writes its state into the same bundle that onCreateView hands back to
        // mapView.onCreate.
        mapView.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs after onCreateView, so mAMap is already set when initView touches uiSettings.
        initView()
    }

    private fun initView() {
        // 指南针
        mAMap.uiSettings.isCompassEnabled = true

        // 旋转
        mAMap.uiSettings.isRotateGesturesEnabled = false
        // 放大缩小
        mAMap.uiSettings.isZoomControlsEnabled = false
        // 比例尺
        mAMap.uiSettings.isScaleControlsEnabled = false

        // The request starts after the settings are applied, so the markers and line drawn later
        // appear on an already configured map.
        getTaskDetail()
    }

    private fun getTaskDetail() {
        // The cast requires the host to be TaskDetailActivity; an empty task number skips both
        // requests and leaves the map blank.
        val taskNo = (activity as TaskDetailActivity).taskNo

        if (taskNo.isEmpty())
            return

        // A network failure is only printed, so the user sees nothing and the map stays empty.
        requests.add(RetrofitManager.apiOrderHelper
                .getTaskInfo(DataServer.mUserEnterpriseId, taskNo, DataServer.mVehicleId.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showTaskInfo(it) }, { it.printStackTrace() }))
    }

    private fun showTaskInfo(it: TaskInfoModel) {
        // Code 1 counts as success and leads to the route lookup; any other code shows the server
        // message as a toast.
        if (it.code == 1) {
            getRoute(it.data.routeId, it.data.routeType)
        }
        else
            toast(it.message)
    }

    private fun getRoute(routeId: String, routeType: String) {
        requests.add(RetrofitManager.apiOrderHelper
                .getRouteContent(DataServer.mUserEnterpriseId, routeId, routeType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showRouteInfo(it) }, { it.printStackTrace() }, { }))
    }

    /**
     * Same success rule as showTaskInfo: code 1 draws the route, anything else shows a toast.
     */
    private fun showRouteInfo(it: RouteContentModel) {
        if (it.code == 1) {

            // 视野范围
            val llb = LatLngBounds.builder()

            val points = it.data.getPointList()
            // The first and last points become start and end, which requires pointList to be
            // non-empty; a single-point list puts both markers on the same spot.
            val startPoint = points[0]
            val endPoint = points[points.size - 1]

            val startMarker = View.inflate(context, R.layout.marker_start_place_view, null)
            val endMarker = View.inflate(context, R.layout.marker_end_place_view, null)
            val tvMiles = startMarker.findViewById<TextView>(R.id.tvMiles)
            val tvStartPlace = startMarker.findViewById<TextView>(R.id.tvPlace)
            val tvEndPlace = endMarker.findViewById<TextView>(R.id.tvPlace)
            // The mileage text is shown as received with "Km" appended, without any unit
            // conversion.
            tvMiles.text = it.data.mileage + "Km"
            tvStartPlace.text = it.data.departureName
            tvEndPlace.text = it.data.siteName
            // fromView turns the layout into a bitmap at this moment, so the text must be set
            // before this call to appear on the marker.
            val startBD = BitmapDescriptorFactory.fromView(startMarker)
            val endBD = BitmapDescriptorFactory.fromView(endMarker)
            // 起点
            val startMarkerO = MarkerOptions()
                    .position(startPoint)
                    .anchor(0.5f, 1.0f)
                    .icon(startBD)
            // An anchor of (0.5, 1.0) puts the bottom center of the view on the point, so the
            // marker sits just above its location.
            val startM = mAMap.addMarker(startMarkerO)
            // Brings the start marker above the end marker when the two overlap, for example on a
            // short or circular route.
            startM.setToTop()
            //终点
            val endMarkerO = MarkerOptions()
                    .position(endPoint)
                    .anchor(0.5f, 1.0f)
                    .icon(endBD)
            mAMap.addMarker(endMarkerO)
            // 视野
            for (latLng in points) {
                llb.include(latLng)
            }
            // The 180 px padding keeps the markers, which extend above their points, inside the
            // fitted view.
            mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb.build(), 180))
            // 路线
            val polyLineOptions = PolylineOptions().addAll(points).color(Color.parseColor("#018AFF")).lineJoinType(PolylineOptions.LineJoinType.LineJoinRound).useGradient(true).width(18f)
            mAMap.addPolyline(polyLineOptions)
        }
        else
            toast(it.message)
    }

    /**
     * Resume, pause and destroy are forwarded to the map so it starts and stops rendering and
     * frees its resources with the view it was created with.
     */
    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requests.clear()
        mapView.onDestroy()
    }
}
