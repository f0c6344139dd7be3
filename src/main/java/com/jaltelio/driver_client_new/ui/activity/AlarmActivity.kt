/*
 * Shows a paged alarm list with two tabs, vehicle alarms and advanced driver assistance (ADAS)
 * alarms, and both tabs share one RecyclerView and one SmartRefreshLayout. mShowAlarmType picks
 * which adapter is attached and which fetch runs, and the two tabs share page, isRefreshing and
 * isLoadingMore. Pull-to-refresh sets page to 1 and load-more increments it. The matching get…List
 * call then fetches on the IO scheduler, and its show… method on the main thread either replaces
 * or appends records and closes the refresh or load-more state. Filter pickers open as popups
 * anchored at the title bar, and a confirmed choice resets the page and fetches again.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.chad.library.adapter.base.BaseQuickAdapter
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.interfaces.XPopupCallback
import com.jaltelio.common_library.utils.ViewUtil
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity
import com.jaltelio.driver_client_new.dialog.AdasAlarmPickView
import com.jaltelio.driver_client_new.dialog.VehAlarmPickView
import com.jaltelio.driver_client_new.model.response.AdasDataX
import com.jaltelio.driver_client_new.model.response.AdasModel
import com.jaltelio.driver_client_new.model.response.AlarmTypeData
import com.jaltelio.driver_client_new.model.response.RecordBean
import com.jaltelio.driver_client_new.model.response.VehicleAlarmModel
import com.jaltelio.driver_client_new.ui.adapter.AdasAlarmAdapter
import com.jaltelio.driver_client_new.ui.adapter.VehAlarmAdapter
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.RetrofitManager
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_alarm.*

import java.util.ArrayList
import java.util.HashMap

/**
 * 预警页面
 */
class AlarmActivity : BaseActivity(), View.OnClickListener {

    /**
     * These flags are set by the popup's onShow and cleared by onDismiss, so a tap on flPick
     * cannot open a second picker while one is still visible.
     */
    private var isShowVehType: Boolean = false
    private var isShowAdasType: Boolean = false
    /**
     * Set by the refresh listener and cleared when a successful page-1 result or a failure
     * arrives.
     */
    private var isRefreshing = false
    /**
     * Set by the load-more listener; the show methods check it to decide whether to finish
     * load-more and whether to report that there is no more data.
     */
    private var isLoadingMore = false
    private var mVehList: ArrayList<RecordBean> = ArrayList()
    /**
     * The adapter wraps this exact list instance, so code must change the list in place and then
     * call notifyDataSetChanged, not assign a new list.
     */
    private val mVehAdapter: VehAlarmAdapter by lazy { VehAlarmAdapter(mVehList) }
    private var mAdasList: ArrayList<AdasDataX> = ArrayList()
    private val mAdasAdapter: AdasAlarmAdapter by lazy { AdasAlarmAdapter(mAdasList) }
    /**
     * Filled once by getAlarmType and handed to the ADAS picker; if that request has not returned
     * yet, the picker receives this same list while it is still empty.
     */
    private var mAdasTypes = ArrayList<AlarmTypeData>()
    /**
     * 1 means the vehicle alarm tab and 2 means the ADAS tab; onClick, the refresh and load-more
     * listeners, and the search intent all branch on it.
     */
    private var mShowAlarmType = 1
    private var mVehType = ""
    /**
     * ADAS filter codes; getAdasAlarmList leaves a filter out of the query when its code is empty.
     */
    private var mAlarmSystemCode = ""
    private var mAlarmTypeCode = ""
    private var mPlateNo = ""
    private var mEnterpriseName = ""
    /**
     * Vehicle alarm type chosen in VehAlarmPickView, sent as the filter argument of
     * getVehicleAlarmRecord.
     */
    private var type = ""
    /**
     * One-based page number shared by both tabs; a value of 1 makes the show methods replace the
     * list instead of appending to it.
     */
    private var page = 1
    /** The page the list had reached when a refresh began; a failed refresh goes back to it. */
    private var pageBeforeRefresh = 1
    private var platNo = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm)
        initDefaultShowView()
    }

    /**
     * Wires the click targets and the refresh callbacks, then starts on the vehicle tab and loads
     * its first page.
     */
    private fun initDefaultShowView() {
        tv_back.setOnClickListener(this)
        layVeh.setOnClickListener(this)
        layAdas.setOnClickListener(this)
        flPick.setOnClickListener(this)
        flSearch.setOnClickListener(this)

        // Each adapter gets its own inflated empty view, because an Android view can have only one
        // parent.
        val emptyViewVeh = View.inflate(this, R.layout.empty_view_with_btn, null)
        val emptyViewAdas = View.inflate(this, R.layout.empty_view_with_btn, null)
        mVehAdapter.run {
            setEmptyView(emptyViewVeh)
            setAnimationWithDefault(BaseQuickAdapter.AnimationType.SlideInBottom)
        }
        mAdasAdapter.run {
            setEmptyView(emptyViewAdas)
            setAnimationWithDefault(BaseQuickAdapter.AnimationType.SlideInBottom)
        }
        smartRefreshLayout.setEnableScrollContentWhenLoaded(true)
        smartRefreshLayout.setOnRefreshListener(mRefreshListener)
        smartRefreshLayout.setOnLoadMoreListener(mLoadMoreListener)
        mShowAlarmType = 1
        getVehAlarmList()
        recyclerView.adapter = mVehAdapter
        // The alarm types feed the ADAS picker and are fetched in the background while the vehicle
        // tab loads.
        if (mAdasTypes.isEmpty()) {
            getAlarmType()
        }
    }

    /*
     * 获取报警类型
     */
    private fun getAlarmType() {
        // A failed request or a false success flag only logs or ignores the result, so mAdasTypes
        // stays empty.
        addDisposables(RetrofitManager.apiHelper.getAlarmType()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ model ->
                if (model.success) {
                    mAdasTypes.addAll(model.data)
                }
            }, { e ->
                e.printStackTrace()
            }))
    }

    /**
     * 车辆/高级驾驶辅助
     */
    override fun onClick(v: View?) {
        // Taps that ViewUtil.isFastClick flags as too quick are dropped before any branch runs.
        if (ViewUtil.isFastClick()) return
        when (v?.id) {
            R.id.tv_back -> onBackPressed()
            R.id.flPick -> {
                if (mShowAlarmType == 1) {
                    //当前是车辆预警
                    if (!isShowVehType) {
                        pickVehType()
                    }
                } else {
                    //当前是高级驾驶辅助
                    if (!isShowAdasType) {
                        pickAdasType()
                    }
                }
            }
            // Passes the current tab, the vehicle type and the ADAS codes to AlarmSearchActivity.
            R.id.flSearch -> {
                val intent = Intent(this, AlarmSearchActivity::class.java)
                intent.putExtra("ShowAlarmType", mShowAlarmType)
                intent.putExtra("VehType", type)
                intent.putExtra("AlarmSystemCode", mAlarmSystemCode)
                intent.putExtra("AlarmTypeCode", mAlarmTypeCode)
                startActivity(intent)
            }
            R.id.layVeh -> {
                // Acts only on a real tab change. Resetting page to 1 makes the coming response
                // replace the ADAS data already held in the list.
                if (mShowAlarmType == 2) {  //要切换至车辆预警
                    mShowAlarmType = 1
                    tvVeh.setTextColor(resources.getColor(R.color.colorBlue))
                    tvAdas.setTextColor(Color.parseColor("#333333"))
                    indicatorAdas.visibility = View.GONE
                    indicatorVeh.visibility = View.VISIBLE
                    page = 1
                    smartRefreshLayout.resetNoMoreData()
                    recyclerView.removeAllViews()
                    recyclerView.adapter = mVehAdapter
                    getVehAlarmList()
                }
            }
            R.id.layAdas -> {
                if (mShowAlarmType == 1) {  //要切换至高级驾驶辅助
                    mShowAlarmType = 2
                    tvAdas.setTextColor(resources.getColor(R.color.colorBlue))
                    indicatorAdas.visibility = View.VISIBLE
                    indicatorVeh.visibility = View.GONE
                    tvVeh.setTextColor(Color.parseColor("#333333"))
                    page = 1
                    smartRefreshLayout.resetNoMoreData()
                    recyclerView.removeAllViews()
                    recyclerView.adapter = mAdasAdapter
                    getAdasAlarmList()
                }

            }
        }
    }

    /**
     * 选车辆预警类型
     */
    private fun pickVehType() {
        val vehAlarmPickView = VehAlarmPickView(this, type)
        vehAlarmPickView.setResultCallBack(object : VehAlarmPickView.ResultCallBack {
            override fun onResultSure(result: String) {
                // Choosing the same type again does nothing. A new type clears the list at once,
                // so stale rows disappear before the page-1 response arrives.
                if (type != result) {
                    type = result
                    page = 1
                    smartRefreshLayout.resetNoMoreData()
                    mVehList.clear()
                    getVehAlarmList()
                }
            }
        })
        XPopup.Builder(this)
            .hasStatusBarShadow(true)
            .autoOpenSoftInput(false)
            .atView(title_bar)
            .setPopupCallback(object : XPopupCallback {
                override fun onDismiss() {
                    isShowVehType = false
                }

                override fun onCreated() {
                }

                override fun onShow() {
                    isShowVehType = true
                }

                override fun onBackPressed(): Boolean {
                    return true
                }
            })
            .asCustom(vehAlarmPickView)
            .show()
    }

    /**
     * 选高级驾驶辅助类型
     */
    private fun pickAdasType() {
        val adasAlarmPickView =
            AdasAlarmPickView(this, mAdasTypes, mAlarmSystemCode, mAlarmTypeCode)
        adasAlarmPickView.setResultCallBack(object : AdasAlarmPickView.ResultCallBack {
            // Unlike the vehicle picker, this always fetches again, even when both codes are
            // unchanged, and the old rows stay visible until the page-1 response replaces them.
            override fun onResultSure(alarmSystemCode: String, alarmTypeCode: String) {
                page = 1
                smartRefreshLayout.resetNoMoreData()
                mAlarmSystemCode = alarmSystemCode
                mAlarmTypeCode = alarmTypeCode
                getAdasAlarmList()
            }
        })
        XPopup.Builder(this)
            .hasStatusBarShadow(true)
            .autoOpenSoftInput(false)
            .atView(title_bar)
            .setPopupCallback(object : XPopupCallback {
                override fun onDismiss() {
                    isShowAdasType = false
                }

                override fun onCreated() {
                }

                override fun onShow() {
                    isShowAdasType = true
                }

                override fun onBackPressed(): Boolean {
                    return true
                }
            })
            .asCustom(adasAlarmPickView)
            .show()
    }

    /**
     * get VehicleAlarm List
     */
    private fun getVehAlarmList() {
        // Requests 10 vehicle records per page for the current page, platNo and type. The
        // subscription is registered through addDisposables.
        loadingDialog.show()
        addDisposables(
            RetrofitManager.apiHelper.getVehicleAlarmRecord(10, page, platNo, type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ model ->
                    loadingDialog.dismiss()
                    showAlarmRecords(model)
                }, { e ->
                    e.printStackTrace()
                    // On failure the loading dialog and any refresh or load-more are closed, and
                    // the list keeps whatever it held before.
                    loadingDialog.dismiss()
                    finishFailedLoad()
                    toast(DataServer.NETWORK_ERROR_MESSAGE)
                })
        )
    }

    /**
     * show VehicleAlarm records
     */
    private fun showAlarmRecords(model: VehicleAlarmModel) {

        // Only code 9200 counts as success; any other code shows model.msg as a toast, closes any
        // refresh or load-more and leaves the list as it was.
        if (model.code == 9200) {
            // A page-1 result replaces the list. For example, a refresh with 25 old rows and 10
            // returned records leaves 10 rows.
            if (page == 1) {
                mVehList.clear()
                isRefreshing = false
                smartRefreshLayout.finishRefresh()
            }

            // During load-more, an empty page calls finishLoadMoreWithNoMoreData, which tells the
            // layout that the end was reached. For example, if page 4 returns 0 records, the list
            // keeps the 30 rows from pages 1 to 3.
            if (isLoadingMore) {
                isLoadingMore = false
                if (model.data.records.isNullOrEmpty()) {
                    smartRefreshLayout.finishLoadMoreWithNoMoreData()
                } else smartRefreshLayout.finishLoadMore()
            }
            mVehList.addAll(model.data.records)
            mVehAdapter.notifyDataSetChanged()
        } else {
            toast(model.msg)
            finishFailedLoad()
        }
    }

    /**
     * get Adas Alarm List
     */
    private fun getAdasAlarmList() {
        // The ADAS endpoint takes a string map with 20 records per page; each optional filter is
        // added only when it is non-empty.
        loadingDialog.show()
        val map = HashMap<String, String>()
        map["pageSize"] = "20"
        map["pageNumber"] = page.toString()
        if (!TextUtils.isEmpty(mAlarmSystemCode)) {
            map["alarmSystemCode"] = mAlarmSystemCode
        }
        if (!TextUtils.isEmpty(mAlarmTypeCode)) {
            map["alarmTypeCode"] = mAlarmTypeCode
        }
        if (!TextUtils.isEmpty(mPlateNo)) {
            map["plateNo"] = mPlateNo
        }
        if (!TextUtils.isEmpty(mEnterpriseName)) {
            map["enterpriseName"] = mEnterpriseName
        }
        addDisposables(RetrofitManager.apiHelper.getAdasAlarmList(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ model ->
                loadingDialog.dismiss()
                showAdasAlarmList(model)
            }, { e ->
                e.printStackTrace()
                loadingDialog.dismiss()
                finishFailedLoad()
                toast(DataServer.NETWORK_ERROR_MESSAGE)
            }))
    }

    /**
     * show Adas Alarm List
     */
    private fun showAdasAlarmList(model: AdasModel) {
        // ADAS responses report success through the success flag, not through a numeric code as
        // the vehicle responses do.
        if (model.success) {
            if (page == 1) {
                mAdasList.clear()
                isRefreshing = false
                smartRefreshLayout.finishRefresh()
            }

            if (isLoadingMore) {
                isLoadingMore = false
                if (model.data.dataList.isNullOrEmpty()) {
                    smartRefreshLayout.finishLoadMoreWithNoMoreData()
                } else smartRefreshLayout.finishLoadMore()
            }

            // Records are appended only when the page holds some. The adapter is notified either
            // way, so after an empty page-1 result its empty view shows.
            if (!model.data.dataList.isNullOrEmpty()) {
                mAdasList.addAll(model.data.dataList)
            }
            mAdasAdapter.notifyDataSetChanged()
        } else {
            toast(model.msg)
            finishFailedLoad()
        }
    }

    /**
     * Ends the refresh or load-more that a failed request leaves open. A failed load-more gives
     * its page back, so the next one asks for the same page again. A failed refresh keeps its
     * rows, so it goes back to their page and the next load-more asks for the page after them.
     */
    private fun finishFailedLoad() {
        if (isRefreshing) {
            isRefreshing = false
            page = pageBeforeRefresh
            smartRefreshLayout.finishRefresh()
        }
        if (isLoadingMore) {
            isLoadingMore = false
            page--
            smartRefreshLayout.finishLoadMore()
        }
    }

    /*
     * 下拉刷新
     */
    private val mRefreshListener = OnRefreshListener {
        // Refresh always reloads page 1 of whichever tab is showing.
        isRefreshing = true
        pageBeforeRefresh = page
        page = 1
        if (mShowAlarmType == 1) {
            getVehAlarmList()
        } else {
            getAdasAlarmList()
        }
    }

    /*
     * 加载更多
     */
    private val mLoadMoreListener = OnLoadMoreListener {
        isLoadingMore = true
        // The page is advanced before the request is made. For example, going from page 2 to 3 on
        // the vehicle tab asks for records 21 to 30.
        page++
        if (mShowAlarmType == 1) {
            getVehAlarmList()
        } else {
            getAdasAlarmList()
        }
    }

}
