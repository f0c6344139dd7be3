/*
 * Shows a vehicle's live status in a bottom dialog, refreshes it from the server every ten
 * seconds, and lets the user open a track map, live video or recorded video playback for that
 * vehicle. onViewCreated first renders the VehInfoModel it was given. It then starts an interval
 * poll whose results are rendered again by showVehInfo, and reverse geocoding fills in the last
 * address through the listener. Clicks are routed through onClick; the trail and playback toggles
 * share showTime and set category, which onSureClick reads together with the startTime and endTime
 * values set by the TimePickView callbacks. onDestroyView and onDestroy dispose the pending
 * requests, stop polling and detach the geocode listener.
 */
package com.jaltelio.driver_client_new.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.jaltelio.common_library.base.BaseBottomDialogFragment
import com.jaltelio.common_library.utils.DialogUtil
import com.jaltelio.common_library.utils.ScreenUtils
import com.jaltelio.common_library.utils.TimeUtils
import com.jaltelio.common_library.utils.ViewUtil
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.model.response.VehInfoModel
import com.jaltelio.driver_client_new.ui.activity.TaskDetailActivity
import com.jaltelio.driver_client_new.ui.activity.TrackActivity
import com.jaltelio.driver_client_new.utils.RetrofitManager
import com.jaltelio.driver_client_new.video.VideoPlayActivity
import com.jaltelio.driver_client_new.video.VideoPlayBackActivity

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

/**
 * The constructor model is kept for good: showVehInfo never reassigns it, so deviceNo, plateNo,
 * selfNo and the video and online flags used by later actions always come from it. bottomMargin
 * goes both to the base dialog and to every TimePickView opened here.
 */
@SuppressLint("SetTextI18n")
class VehInfoView(private var vehInfoModel: VehInfoModel, private var bottomMargin: Int) :
    BaseBottomDialogFragment(ScreenUtils.dpToPx(5), bottomMargin), View.OnClickListener {
    /**
     * Set to 0 by onTrailClick and to 1 by onHistoryVideoClick; onSureClick branches on it.
     */
    private var category = 0//0 轨迹1回放
    /**
     * True while the layBottom time panel is open. Both toggles share it, so tapping one toggle
     * while the other opened the panel closes the panel.
     */
    private var showTime = false
    /**
     * Holds only the latest poll request, because each tick overwrites it.
     */
    private var vehInfoRequest: Disposable? = null
    private var loopDisposable: Disposable? = null
    private val geocodeSearch: GeocodeSearch by lazy {
        GeocodeSearch(context)
    }

    private val timeFormat: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    }

    /**
     * Start and end times stay empty until a picker confirms a value; onSureClick refuses to
     * continue while either is empty.
     */
    private var startTime = ""
    private var endTime = ""
    /**
     * Filled from each accepted response; onTaskDetailClick does nothing while it is empty.
     */
    private var taskNo = ""

    private var loadingDialog: Dialog? = null
    private var trackRequest: Disposable? = null


    /**
     * Writes the formatted address into tvLastAddress with requireView(). It is detached in
     * onDestroy so no result arrives after the dialog is gone.
     */
    private val listener = object : GeocodeSearch.OnGeocodeSearchListener {
        override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {

        }

        override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
            if (result != null) {
                requireView().findViewById<TextView>(R.id.tvLastAddress).text =
                    result.regeocodeAddress.formatAddress
            }
        }

    }

    override fun getLayoutRes(): Int {
        return R.layout.view_veh_info
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tells the host the dialog is now visible, and onDestroy later reports hidden=true. A
        // host only receives this if it called setOnHiddenChangedListener before the view was
        // created.
        mHiddenChangedListener?.onHiddenChanged(false)
        showVehInfo(vehInfoModel)
        geocodeSearch.setOnGeocodeSearchListener(listener)
        getData()
        // The loading dialog exists only when a context is present, which is why every later use
        // is null-safe.
        context?.let {
            loadingDialog = DialogUtil.loadingDialog(it)
        }
    }

    /**
     * Renders one response into the views. It is called once with the constructor model and again
     * on every successful poll, so it also registers the click listeners and starts a new geocode
     * query each time.
     */
    private fun showVehInfo(vehInfoModel: VehInfoModel) {
        // Responses with any other code are ignored, so a bad poll result leaves the last shown
        // values and taskNo unchanged.
        if (vehInfoModel.code != 9200) {
            return
        }
        val data = vehInfoModel.data
        taskNo = data.taskNo
        requireView().findViewById<TextView>(R.id.tvVehNo).text = data.textNo
        requireView().findViewById<TextView>(R.id.tvStatus).text = data.onLine
        requireView().findViewById<TextView>(R.id.tvAlarm).text = data.alarmStatusStr
        requireView().findViewById<ImageView>(R.id.btnVideo).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvSpeed).text = data.speedText
        requireView().findViewById<TextView>(R.id.tvMiles).text = data.mileText
        requireView().findViewById<TextView>(R.id.tvCount).text = "${data.taskCubeCount}m³"
        requireView().findViewById<TextView>(R.id.tvGrade).text = "C${data.grade}"
        requireView().findViewById<TextView>(R.id.tvConstructTime).text = data.construcTime
        requireView().findViewById<TextView>(R.id.tvVehType).text = data.vehicleType
        requireView().findViewById<TextView>(R.id.tvRemainOil).text =
            if (data.remainingOil.isNullOrEmpty()) "--" else data.remainingOil
        requireView().findViewById<TextView>(R.id.tvStopRemainTime).text = data.stopTime
        requireView().findViewById<TextView>(R.id.tvDrumTime).text = data.duration
        requireView().findViewById<TextView>(R.id.tvUpdateTime).text =
            TimeUtils.getTimeStr(data.lastReceiveTime)
        requireView().findViewById<TextView>(R.id.tvServiceStatus).text =
            if (data.serviceStatus.isNullOrEmpty())
                data.deviceServiceEndDate
            else
                "${data.serviceStatus}  ${data.deviceServiceEndDate}"
        requireView().findViewById<TextView>(R.id.tvSiteAddress).text = data.destSiteAddress
        requireView().findViewById<TextView>(R.id.tvSiteName).text = data.destSiteName
        requireView().findViewById<LinearLayout>(R.id.layTrail).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.layBack).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvSearch).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.layStart).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.layEnd).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvOrderDetail).setOnClickListener(this)
        // Starts an asynchronous reverse-geocode within 300 metres of the point in AMAP
        // coordinates. The address appears later through listener; if the point is null,
        // tvLastAddress keeps whatever it showed before.
        if (data.latLngPoint != null) {
            val regeocodeQuery =
                RegeocodeQuery(data.latLngPoint, 300F, GeocodeSearch.AMAP)// 第一个参数表示点对象，第二个参数表示范围，第三个参数表示是火系坐标系还是GPS原生坐标系
            geocodeSearch.getFromLocationAsyn(regeocodeQuery)// 设置异步逆地理编码请求
        }
        requireView().findViewById<TextView>(R.id.tvAlarm).visibility =
            if (data.alarmStatusStr.isEmpty()) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvDrum).text =
            if (data.drumStatus.isNullOrEmpty()) "--" else data.drumStatus
        // When hasTask is 0, the order-detail button and the count, grade, site and construct-time
        // rows are all hidden together.
        val visibility = if (data.hasTask == 0) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvOrderDetail).visibility =
            visibility
        requireView().findViewById<LinearLayout>(R.id.layCount).visibility = visibility
        requireView().findViewById<LinearLayout>(R.id.layGrade).visibility = visibility
        requireView().findViewById<RelativeLayout>(R.id.laySiteName).visibility = visibility
        requireView().findViewById<RelativeLayout>(R.id.laySiteAddress).visibility = visibility
        requireView().findViewById<RelativeLayout>(R.id.layConstructTime).visibility = visibility
    }

    /**
     * Observable.interval first emits after 10 seconds and then every 10 seconds, so the first
     * refresh comes ten seconds after the initial render. Each tick polls with the deviceNo of the
     * constructor model.
     */
    private fun getData() {
        loopDisposable =
            Observable.interval(10, 10, TimeUnit.SECONDS).subscribe({
                getVehInfo(vehInfoModel.data.deviceNo)
            }, {
                it.printStackTrace()
            })
    }

    /**
     * The tick runs on RxJava's computation scheduler. The request then runs on io and its result
     * is delivered on the main thread, where showVehInfo may touch views. Errors are only printed,
     * so polling carries on.
     */
    private fun getVehInfo(deviceNo: String) {
        vehInfoRequest = RetrofitManager.apiHelper.getVehicleInfo(deviceNo)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                showVehInfo(it)
            }, {
                it.printStackTrace()
            })
    }


    /**
     * Stops the poll, disposes the latest refresh request and removes the geocode listener before
     * the base class tears down.
     */
    override fun onDestroy() {
        mHiddenChangedListener?.onHiddenChanged(true)
        vehInfoRequest?.dispose()
        loopDisposable?.dispose()
        geocodeSearch.setOnGeocodeSearchListener(null)
        super.onDestroy()
    }

    override fun onClick(v: View?) {
        // Taps that come too close together are dropped before dispatch.
        if (ViewUtil.isFastClick()) return
        when (v?.id) {
            R.id.layTrail -> {
                onTrailClick()
            }
            R.id.layBack -> {
                onHistoryVideoClick()
            }
            R.id.tvSearch -> {
                onSureClick()
            }
            R.id.layStart -> {
                onTimeStartClick()
            }
            R.id.layEnd -> {
                onTimeEndClick()
            }
            R.id.tvOrderDetail -> {
                onTaskDetailClick()
            }
            R.id.btnVideo->{
                showMonitorVideo()
            }
        }
    }

    private fun onTaskDetailClick() {
        if (taskNo.isNotEmpty()) {
            val intent = Intent(context, TaskDetailActivity::class.java)
            intent.putExtra("taskNo", taskNo)
            context?.startActivity(intent)
        }
    }

    /**
     * Each tap creates a new picker; confirming updates both the tvEndTime label and endTime,
     * while cancelling leaves them as they were. onTimeStartClick does the same for the start time
     * under the tag "start".
     */
    private fun onTimeEndClick() {
        val timeDlg = TimePickView(bottomMargin)
        timeDlg.setResultCallBack(object : TimePickView.ResultCallBack {
            override fun onResultSure(result: String) {
                requireView().findViewById<TextView>(R.id.tvEndTime).text = result
                endTime = result
            }

        })
        timeDlg.show(childFragmentManager, "end")
    }

    private fun onTimeStartClick() {
        val timeDlg = TimePickView(bottomMargin)
        timeDlg.setResultCallBack(object : TimePickView.ResultCallBack {
            override fun onResultSure(result: String) {
                requireView().findViewById<TextView>(R.id.tvStartTime).text = result
                startTime = result
            }

        })
        timeDlg.show(childFragmentManager, "start")
    }

    /**
     * Flips the shared panel open or closed and marks the trail tab as selected. For example, if
     * the playback toggle opened the panel (showTime true), tapping trail closes it but still sets
     * category to 0 and resets the playback arrow to down.
     */
    private fun onTrailClick() {
        if (!showTime) {
            requireView().findViewById<LinearLayout>(R.id.layBottom)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.imgTrailStatus)
                .setImageResource(R.mipmap.arrow_up)
            showTime = true
        } else {
            requireView().findViewById<LinearLayout>(R.id.layBottom)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.imgTrailStatus)
                .setImageResource(R.mipmap.arrow_down)
            showTime = false
        }
        category = 0
        requireView().findViewById<TextView>(R.id.tvTrail)
            .setTextColor(resources.getColor(R.color.colorPrimary))
        requireView().findViewById<TextView>(R.id.tvBack)
            .setTextColor(resources.getColor(R.color.colorBlack4))
        requireView().findViewById<ImageView>(R.id.imgStatusBack)
            .setImageResource(R.mipmap.arrow_down)
    }


    /**
     * Both the no-video check and the offline check return before anything changes, so the panel
     * state and category stay as they were when playback is not possible.
     */
    private fun onHistoryVideoClick() {
        if (vehInfoModel.data.isEnableVideo == 0) {
            DialogUtil.showTipDialog(context, "当前车辆未安装视频监控设备", "我知道了") {

            }
            return
        }
        if (vehInfoModel.data.onLineFlag == 0) {
            DialogUtil.showTipDialog(context, "设备不在线，无法获取视频信息", "我知道了") {

            }
            return
        }

        if (!showTime) {
            requireView().findViewById<LinearLayout>(R.id.layBottom)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.imgStatusBack)
                .setImageResource(R.mipmap.arrow_up)
            showTime = true
        } else {
            requireView().findViewById<LinearLayout>(R.id.layBottom)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.imgStatusBack)
                .setImageResource(R.mipmap.arrow_down)
            showTime = false
        }
        category = 1
        requireView().findViewById<TextView>(R.id.tvBack)
            .setTextColor(resources.getColor(R.color.colorPrimary))
        requireView().findViewById<TextView>(R.id.tvTrail)
            .setTextColor(resources.getColor(R.color.colorBlack4))
        requireView().findViewById<ImageView>(R.id.imgTrailStatus)
            .setImageResource(R.mipmap.arrow_down)
    }

    /**
     * Uses the same two checks as playback, then opens live video for the constructor vehicle and
     * dismisses this dialog.
     */
    private fun showMonitorVideo(){
        if (vehInfoModel.data.isEnableVideo == 0) {
            DialogUtil.showTipDialog(context, "当前车辆未安装视频监控设备", "我知道了") {

            }
            return
        }
        if (vehInfoModel.data.onLineFlag == 0) {
            DialogUtil.showTipDialog(context, "设备不在线，无法获取视频信息", "我知道了") {

            }
            return
        }
        val intent = Intent(context, VideoPlayActivity::class.java)
        intent.putExtra("vehNo", vehInfoModel.data.plateNo)
        intent.putExtra("vehSelfNo", vehInfoModel.data.selfNo)
        intent.putExtra("deviceNo", vehInfoModel.data.deviceNo)
        startActivity(intent)
        dismiss()
    }

    /**
     * Both times must be chosen, and TimeUtils.isStartSmallerThanEnd3 must accept their order,
     * before anything is sent. Only then does category pick between a track request (0) and
     * opening playback (1).
     */
    private fun onSureClick() {
        if (startTime.isEmpty()) {
            DialogUtil.showTipDialog(context, "请选择开始时间", "确定") {

            }
            return
        }
        if (endTime.isEmpty()) {
            DialogUtil.showTipDialog(context, "请选择结束时间", "确定") {

            }
            return
        }
        if (!TimeUtils.isStartSmallerThanEnd3(startTime, endTime)) {
            DialogUtil.showTipDialog(context, "结束时间应该大于开始时间!", "我知道了") {

            }
            return
        }
        when (category) {
            0 -> {
                //轨迹
                getTrackRecords()

            }
            1 -> {
                val intent = Intent(context, VideoPlayBackActivity::class.java)
                intent.putExtra("vehNo", vehInfoModel.data.plateNo)
                intent.putExtra("vehSelfNo", vehInfoModel.data.selfNo)
                intent.putExtra("deviceNo", vehInfoModel.data.deviceNo)
                // ":00" is appended to each picked value here, the same way getTrackRecords does
                // when building its request.
                intent.putExtra("startTime", "$startTime:00")
                intent.putExtra("endTime", "$endTime:00")
                startActivity(intent)
                dismiss()
            }
        }

    }

    /**
     * Shows the loading dialog and posts deviceNo with both times, each with ":00" appended. The
     * dialog is dismissed on success and on error. TrackActivity opens only when the call succeeds
     * and gpsList is non-empty; otherwise the server message is shown in a tip.
     */
    private fun getTrackRecords() {
        loadingDialog?.show()
        val params = HashMap<String, String>()
        params["deviceNo"] = vehInfoModel.data.deviceNo
        params["startTime"] = "$startTime:00"
        params["endTime"] = "$endTime:00"
        trackRequest = RetrofitManager.apiHelper.getTrack(params).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                loadingDialog?.dismiss()
                if (it.success) {
                    if (it.data.gpsList != null && it.data.gpsList.isNotEmpty()) {
                        val intent = Intent(context, TrackActivity::class.java)
                        // TrackActivity receives type "1" along with the same device and times
                        // that were sent in the request.
                        intent.putExtra("type", "1")
                        intent.putExtra("deviceNo", vehInfoModel.data.deviceNo)
                        intent.putExtra("startTime", "$startTime:00")
                        intent.putExtra("endTime", "$endTime:00")
                        startActivity(intent)
                        dismiss()
                    } else {
                        DialogUtil.showTipDialog(context, "暂无历史轨迹！", "我知道了") {

                        }
                    }
                } else {
                    DialogUtil.showTipDialog(context, it.msg, "确定") {

                    }
                }
            }, {
                loadingDialog?.dismiss()
                it.printStackTrace()
            })
    }

    /**
     * Set by the host through setOnHiddenChangedListener and called with false in onViewCreated
     * and with true in onDestroy.
     */
    private var mHiddenChangedListener: OnHiddenChangedListener? = null

    interface OnHiddenChangedListener {
        fun onHiddenChanged(hidden: Boolean)
    }

    fun setOnHiddenChangedListener(hiddenChangedListener: OnHiddenChangedListener) {
        mHiddenChangedListener = hiddenChangedListener
    }

    /**
     * Runs before onDestroy: it closes any loading dialog still showing and cancels a pending
     * track request, so that request's callback cannot reach a view that no longer exists.
     */
    override fun onDestroyView() {
        loadingDialog?.dismiss()
        trackRequest?.dispose()
        super.onDestroyView()
    }
}
