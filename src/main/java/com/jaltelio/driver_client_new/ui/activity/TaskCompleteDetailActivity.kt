/*
 * Shows the detail screen for one transport task named by the "taskNo" intent extra. It fetches
 * the task info first, then starts follow-up requests for time-node records, sign or reject
 * details, and total mileage and time. Each request delivers its result on the main thread to fill
 * the views. The state code from the first response is kept in mState; it decides which layouts
 * appear and how showTaskTimeNode picks the time window. startTime, endTime, deviceNo and plantNo
 * are shared fields written by the response handlers and read later by the click handlers that
 * open video playback, the track screen or the map. Pull-to-refresh hides the sections and
 * restarts the whole chain.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.luck.picture.lib.entity.LocalMedia
import com.jaltelio.common_library.utils.DialogUtil
import com.jaltelio.common_library.utils.ImageUtils
import com.jaltelio.common_library.utils.TimeUtils
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity
import com.jaltelio.driver_client_new.model.response.TaskInfoModel
import com.jaltelio.driver_client_new.model.response.TaskSubInfoModel
import com.jaltelio.driver_client_new.model.response.TaskTimeNode
import com.jaltelio.driver_client_new.model.response.TaskTimeNodeModel
import com.jaltelio.driver_client_new.model.response.TotalCostModel
import com.jaltelio.driver_client_new.model.response.VehInfoModel
import com.jaltelio.driver_client_new.ui.adapter.TimeNodeAdapter
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.RetrofitManager
import com.jaltelio.driver_client_new.video.VideoPlayBackActivity
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_task_complete_detail.*

class TaskCompleteDetailActivity: BaseActivity(), View.OnClickListener {

    // Task number from the launching intent; every request method returns early while it is empty.
    private var taskNo = ""
    // Optional vehicle id from the intent; null when the extra is absent.
    private var vehicleId: String? = null
    // Driver phone, plate number and self number, all copied from the task info in showInfo;
    // plantNo is passed on as "vehNo" and "vehicle_id".
    private var phone = ""
    private var plantNo = ""
    private var selfNo = ""
    // Time window for video playback and the track screen. showInfo fills it from openTime and
    // updateTime, showTaskTimeNode may overwrite it, and an empty value blocks both click actions.
    private var startTime = ""
    private var endTime = ""
    // Device number needed by the track and video actions and used as the key of the vehicle info
    // query.
    private var deviceNo = ""
    // Task state code, -1 until the first successful task info; showTaskTimeNode reads it, so it
    // is set before the records request starts.
    private var mState = -1
    private var mTagState = -1

    // Backing list shared with the adapter; it is cleared and refilled in place, so
    // notifyDataSetChanged shows the new records.
    private val list = ArrayList<TaskTimeNode>()
    private val adapter by lazy { TimeNodeAdapter(list) }

    // Image URLs from the task info, turned into LocalMedia items only when the viewer opens.
    private var imageList = ArrayList<String>()
    // True only from a pull gesture until a task info or records response has finished the
    // refresh.
    private var isRefreshing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_complete_detail)
        initView()
    }

    private fun initView() {
        tvTitle.text = "运输详情"
        imgBack.setOnClickListener(this)
        // The "taskNo" extra is required: a missing extra throws here before any request is made.
        taskNo = intent.getStringExtra("taskNo")!!
        vehicleId = intent.getStringExtra("vehicleId")

        // The listener is attached before the first load, so a pull during that load triggers a
        // second chain.
        refreshLayout.setOnRefreshListener(mRefreshListener)
        getTaskDetail()
    }

    private fun getTaskDetail() {
        if (taskNo.isEmpty()) {
            return
        }

        // The dialog is dismissed in the completion callback of this subscription, or with the
        // refresh when it fails.
        loadingDialog.show()
        addDisposables(
            RetrofitManager.apiOrderHelper.getTaskInfo(DataServer.mUserEnterpriseId, taskNo, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showTaskInfo(it)
                }, {
                    it.printStackTrace()
                    loadingDialog.dismiss()
                    if (isRefreshing) {
                        refreshLayout.finishRefresh()
                        isRefreshing = false
                    }
                    toast(DataServer.NETWORK_ERROR_MESSAGE)
                }, {
                    loadingDialog.dismiss()
                })
        )
    }

    // state is the string form of either the task state or siteFinishState; any empty argument
    // skips the request.
    private fun getSubInfoDetail(orderNo: String, state: String) {
        if (taskNo.isEmpty()) {
            return
        }

        if (orderNo.isEmpty()) {
            return
        }

        if (state.isEmpty()) {
            return
        }

        loadingDialog.show()
        addDisposables(
            RetrofitManager.apiOrderHelper.getTaskSubInfo(DataServer.mUserEnterpriseId, taskNo, orderNo, state)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showSubTaskInfo(it)
                }, {
                    it.printStackTrace()
                    loadingDialog.dismiss()
                }, {
                    loadingDialog.dismiss()
                })
        )
    }

    private fun showSubTaskInfo(model: TaskSubInfoModel) {
        // Code 1 means success; other codes leave the signer, phone and reason views unchanged.
        if (model.code == 1) {
            signPerson.text = model.data.nickName
            signPhone.text = model.data.phone
            tvRejectReason.text = model.data.reason
        }
    }

    private fun getTaskRecords() {
        if (taskNo.isEmpty()) {
            return
        }

        loadingDialog.show()
        addDisposables(
            RetrofitManager.apiOrderHelper.getTaskRecords(DataServer.mUserEnterpriseId, taskNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showTaskTimeNode(it)
                }, {
                    it.printStackTrace()
                    loadingDialog.dismiss()
                }, {
                    loadingDialog.dismiss()
                })
        )
    }

    // Fills the time-node list and derives the playback window from it. This runs after showInfo
    // even though the request starts earlier, because results are posted to a later main-thread
    // pass, so the window it computes overrides openTime and updateTime.
    private fun showTaskTimeNode(model: TaskTimeNodeModel) {
        if (model.code == 1) {

            // A null or empty list hides the time section.
            if (model.list == null || model.list.isEmpty()) {
                layoutTime.visibility = View.GONE
            } else {
                layoutTime.visibility = View.VISIBLE
            }

            list.clear()
            model.list?.let { list.addAll(it) }
            //运输中
            if (mState == 3) {
                for (item in list) {
                    if (item.currentState == 3) {
                        startTime = item.startTime
                        endTime = TimeUtils.getCurrentTime()
                    }
                }
            } else {
                // Otherwise the start comes from the same state-3 record. Example: records with
                // state 2, state 3 starting 10:05 and state 4 ending 10:40 give 10:05 to 10:40.
                // With a single record, endTime keeps the updateTime from showInfo.
                for (item in list) {
                    if (item.currentState == 3) {
                        startTime = item.startTime
                    }
                }
                if (list.size > 1) {
                    endTime = list[list.size - 1].endTime
                }
            }

            // The adapter is attached here rather than in initView, so the list is bound only
            // after records arrive.
            recyclerView.adapter = adapter
            adapter.notifyDataSetChanged()

        } else {
            toast(model.message)
        }

        // Either this handler or showTaskInfo ends the refresh, whichever runs first; the flag
        // stops a second finish.
        if (isRefreshing) {
            refreshLayout.finishRefresh()
            isRefreshing = false
        }
    }

    private fun showTaskInfo(model: TaskInfoModel) {
        if (model.code == 1) {
            // Stored before getTaskRecords so showTaskTimeNode sees the current state.
            mState = model.data.state

            getTaskRecords()
            // States 0 to 2 show only the task info. States 3 and 4 add the bottom bar for video
            // and track. States 5 and 6 show the completed section, and 6 also shows the reject
            // reason. States 7 to 9 show the closed section. A code outside 0 to 10 leaves the
            // status text and layouts as they were.
            when (model.data.state) {
                //生产中
                0 -> {
                    tvOrderStatus.text = "生产中"
                    layoutTaskInfo.visibility = View.VISIBLE
                }
                //待装料
                1 -> {
                    tvOrderStatus.text = "待装料"
                    layoutTaskInfo.visibility = View.VISIBLE
                }
                //装料中
                2 -> {
                    tvOrderStatus.text = "装料中"
                    layoutTaskInfo.visibility = View.VISIBLE
                }
                //运输中
                3 -> {
                    tvOrderStatus.text = "运输中"
                    layoutTaskInfo.visibility = View.VISIBLE
                    layBottom.visibility = View.VISIBLE
                }
                //已送达
                4 -> {
                    tvOrderStatus.text = "已送达"
                    layoutTaskInfo.visibility = View.VISIBLE
                    layBottom.visibility = View.VISIBLE
                }
                //已签收
                5 -> {
                    tvOrderStatus.text = "已签收"
                    layReason.visibility = View.GONE
                    layoutCompleted.visibility = View.VISIBLE
                    layoutTaskInfo.visibility = View.VISIBLE
                    layBottom.visibility = View.VISIBLE
                }
                //已拒收
                6 -> {
                    tvOrderStatus.text = "已拒收"
                    layReason.visibility = View.VISIBLE
                    layoutCompleted.visibility = View.VISIBLE
                    layoutTaskInfo.visibility = View.VISIBLE
                    layBottom.visibility = View.VISIBLE
                }
                //已终止
                7 -> {
                    tvOrderStatus.text = "已终止"
                    layoutClosed.visibility = View.VISIBLE
                    layoutTaskInfo.visibility = View.VISIBLE
                    layBottom.visibility = View.VISIBLE
                }
                //卸料中
                8 -> {
                    tvOrderStatus.text = "卸料中"
                    layoutClosed.visibility = View.VISIBLE
                    layoutTaskInfo.visibility = View.VISIBLE
                    layBottom.visibility = View.VISIBLE
                }
                //返程
                9 -> {
                    tvOrderStatus.text = "返程"
                    layoutClosed.visibility = View.VISIBLE
                    layoutTaskInfo.visibility = View.VISIBLE
                    layBottom.visibility = View.VISIBLE
                }
                //已完成
                10 -> {
                    // For a finished task the outcome comes from siteFinishState, whose 5, 6 and 7
                    // mirror states 5 to 7; any other value shows the generic finished label with
                    // the closed section.
                    when(model.data.siteFinishState) {
                        //5-已签收，6-已拒收，7-已终止
                        5 -> {
                            tvOrderStatus.text = "已签收"
                            layoutCompleted.visibility = View.VISIBLE
                            layoutTaskInfo.visibility = View.VISIBLE
                            layReason.visibility = View.GONE
                            layBottom.visibility = View.VISIBLE
                        }
                        6 -> {
                            tvOrderStatus.text = "已拒收"
                            layoutCompleted.visibility = View.VISIBLE
                            layoutTaskInfo.visibility = View.VISIBLE
                            layReason.visibility = View.VISIBLE
                            layBottom.visibility = View.VISIBLE
                        }
                        7 -> {
                            tvOrderStatus.text = "已终止"
                            layoutClosed.visibility = View.VISIBLE
                            layoutTaskInfo.visibility = View.VISIBLE
                            layBottom.visibility = View.VISIBLE
                        }

                        else -> {
                            tvOrderStatus.text = "已完成"
                            layoutClosed.visibility = View.VISIBLE
                            layoutTaskInfo.visibility = View.VISIBLE
                            layBottom.visibility = View.VISIBLE
                        }
                    }

                }
            }

            showInfo(model)
        } else {
            toast(model.message)
        }

        if (isRefreshing) {
            refreshLayout.finishRefresh()
            isRefreshing = false
        }
    }

    // Copies the task fields into the shared fields and views, then starts the sub-info and
    // mileage requests.
    private fun showInfo(model: TaskInfoModel) {
        phone = model.data.driverPhone
        plantNo = model.data.plateNo
        selfNo = model.data.selfNo
        deviceNo = model.data.deviceNo
        startTime = model.data.openTime
        endTime = model.data.updateTime
        imageList.clear()
        imageList.addAll(model.data.getImageList())

        if (imageList.isEmpty()) {
            tvLook.visibility = View.GONE
        } else {
            tvLook.visibility = View.VISIBLE
            // For example, three images give the label "查看图片(3张)".
            tvLook.text = "查看图片(${imageList.size}张)"
        }
        tvTaskNo.text = model.data.taskNo
        tvCostNum.text = "${model.data.costsNum}元"
        tvOrderNo.text = model.data.orderNo
        tvSiteName.text = model.data.siteName
        tvEnterpriseName.text = model.data.enterpriseName
        tvFieldName.text = model.data.fieldName
        try {
            // The vehicle's cube weight wins when it parses to a positive number, so "12.5" shows
            // "12.5m³". An empty string or "0" falls back to taskCubeCount. An unparseable string
            // throws NumberFormatException, which is caught and leaves the previous text.
            if (model.data.vehicleCubeWeigh.isNotEmpty() && model.data.vehicleCubeWeigh.toDouble() > 0) {
                tvCubeCount.text = "${model.data.vehicleCubeWeigh}m³"
            } else {
                tvCubeCount.text = "${model.data.taskCubeCount}m³"
            }
        }catch (e: Exception) {
            e.printStackTrace()
        }
        tvReason.text = model.data.getReasonStr()
        // These click listeners are set only here, so tapping before the first successful load
        // does nothing.
        tvLook.setOnClickListener(this)
        imgLocation.setOnClickListener(this)
        layVideo.setOnClickListener(this)
        layTrack.setOnClickListener(this)

        // A finished task (state 10) is queried with siteFinishState, because that field carries
        // the sign or reject outcome.
        if (model.data.state != 10) {
            getSubInfoDetail(model.data.orderNo, model.data.state.toString())
        } else {
            getSubInfoDetail(model.data.orderNo, model.data.siteFinishState.toString())
        }

        getTaskTotalTimeAndMiles()
    }

    private fun getTaskTotalTimeAndMiles() {
        if (taskNo.isEmpty()) {
            return
        }

        // Unlike the other requests, this one shows no loading dialog and uses an empty completion
        // callback.
        addDisposables(RetrofitManager.apiOrderHelper.getTotalMileageAndTimes(DataServer.mUserEnterpriseId, taskNo)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                showTotalMileageAndTimes(it)
            }, {
                it.printStackTrace()
            }, {

            }))
    }

    private fun showTotalMileageAndTimes(model: TotalCostModel) {
        if (model.code == 1) {
            // Joins both totals into one title line, with the values shown as the server sends
            // them.
            tvTimeTitle.text = "总里程 ${model.data.totalMileage}" +
                    "   总耗时 ${model.data.totalTime}"
        } else {
            tvTimeTitle.text = "时间"
        }
    }

    override fun onClick(p0: View?) {
        when(p0?.id) {
            //返回
            R.id.imgBack -> {
                onBackPressed()
            }
            //位置
            R.id.imgLocation -> {
                val intent = Intent(this, MapActivity::class.java)
                intent.putExtra("type", "3")
                intent.putExtra("vehicle_id", plantNo)
                startActivity(intent)
                overridePendingTransition(0, 0)
            }
            //查看图片
            R.id.tvLook -> {
                // Each URL becomes a LocalMedia with zero duration and a JPEG type label, and the
                // viewer opens at index 0.
                val list = ArrayList<LocalMedia>()
                for (item in imageList) {
                    list.add(LocalMedia.parseHttpLocalMedia(item, "MIME_TYPE_JPEG"))
                }
                ImageUtils.lookPic(this, 0, list)
            }
            //视频
            R.id.layVideo -> {
                // Checks run in order, and only the first missing value is reported.
                if (plantNo.isEmpty()) {
                    toast("缺少车牌号")
                    return
                }

                if (deviceNo.isEmpty()) {
                    toast("缺少设备编号")
                    return
                }

                if (startTime.isEmpty()) {
                    toast("缺少开始时间")
                    return
                }

                if (endTime.isEmpty()) {
                    toast("缺少结束时间")
                    return
                }

                // The playback screen opens only after the vehicle info confirms a working video
                // device.
                getVehInfo()
            }
            //轨迹
            R.id.layTrack -> {
                // The track view needs no plate number, only the device and the time window.
                if (deviceNo.isEmpty()) {
                    toast("缺少设备号")
                    return
                }

                if (startTime.isEmpty()) {
                    toast("缺少开始时间")
                    return
                }

                if (endTime.isEmpty()) {
                    toast("缺少结束时间")
                    return
                }

                val intent = Intent(this, TrackActivity::class.java)
                intent.putExtra("type", "1")
                intent.putExtra("startTime", startTime)
                intent.putExtra("endTime", endTime)
                intent.putExtra("deviceNo", deviceNo)
                startActivity(intent)
                overridePendingTransition(0, 0)
            }
        }
    }

    // No loading dialog here; a failed request only prints the stack trace and the user sees
    // nothing.
    private fun getVehInfo() {
        addDisposables(
            RetrofitManager.apiHelper.getVehicleInfo(deviceNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showVehInfo(it)
                }, {
                    it.printStackTrace()
                })
        )
    }

    private fun showVehInfo(model: VehInfoModel) {
        // An unsuccessful response does nothing. Otherwise a disabled video device (0) or an
        // offline device (0) each show a tip dialog and stop. Only when both checks pass does
        // playback open with the current window.
        if (model.success) {
            if (model.data.isEnableVideo == 0) {
                DialogUtil.showTipDialog(this, "当前车辆未安装视频监控设备", "我知道了") {

                }
                return
            }

            if (model.data.onLineFlag == 0) {
                DialogUtil.showTipDialog(this, "设备不在线，无法获取视频信息", "我知道了") {

                }
                return
            }

            val intent = Intent(this, VideoPlayBackActivity::class.java)
            intent.putExtra("vehNo", plantNo)
            intent.putExtra("vehSelfNo", selfNo)
            intent.putExtra("startTime", startTime)
            intent.putExtra("endTime", endTime)
            intent.putExtra("deviceNo", deviceNo)
            startActivity(intent)
            overridePendingTransition(0, 0)
        }
    }

    // The flag is set before the reload so that the response handlers finish the refresh
    // animation.
    private val mRefreshListener = OnRefreshListener {
        isRefreshing = true
        resetView()
        getTaskDetail()
    }

    // Hides every state-dependent section so that layouts from the old state do not stay visible;
    // showTaskInfo shows again those that match the new state.
    private fun resetView() {
        layoutTaskInfo.visibility = View.GONE
        layoutCompleted.visibility = View.GONE
        layoutClosed.visibility = View.GONE
        layoutTime.visibility = View.GONE
        layBottom.visibility = View.GONE
    }
}
