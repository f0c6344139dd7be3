/*
 * Searches alarm records by plate number and pages through them in one of two lists, chosen once
 * from the launching intent: vehicle alarms or ADAS driving-behaviour alarms. A search, a
 * pull-to-refresh and a load-more each set the shared page counter and then call the matching
 * fetch method. The fetch method runs the request on the IO scheduler and passes the response to a
 * show method on the main thread. The show methods read page and isLoadingMore to decide whether
 * to clear the list first and how to finish the refresh layout, so both fields must be set before
 * each fetch.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.jaltelio.common_library.utils.ViewUtil
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity
import com.jaltelio.driver_client_new.model.response.AdasDataX
import com.jaltelio.driver_client_new.model.response.AdasModel
import com.jaltelio.driver_client_new.model.response.RecordBean
import com.jaltelio.driver_client_new.model.response.VehicleAlarmModel
import com.jaltelio.driver_client_new.ui.adapter.AdasAlarmAdapter
import com.jaltelio.driver_client_new.ui.adapter.VehAlarmAdapter
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.RetrofitManager
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_alarm_search.*

/**
 * @Desc 报警查询
 */
class AlarmSearchActivity : BaseActivity(), View.OnClickListener {

    // Set only by the load-more listener; the show methods clear it and use it to choose between a
    // plain finish and a no-more-data finish of the footer.
    private var isLoadingMore = false
    private var isRefreshing = false

    /** 报警显示类型
     * 1-车辆报警  其它-ADAS报警
     */
    private var mShowAlarmType = 1

    // 企业内查询需要附带的内容
    private var mVehType: String = ""
    // These two codes are added to the ADAS query only when non-empty; the vehicle query never
    // sends them.
    private var mAlarmSystemCode: String = ""
    private var mAlarmTypeCode: String = ""

    //车辆报警数据
    private var mVehList: ArrayList<RecordBean> = arrayListOf()
    // The adapter is built over mVehList, and the show methods change that list in place and never
    // reassign it.
    private val mVehAdapter: VehAlarmAdapter by lazy { VehAlarmAdapter(mVehList) }

    //adas驾驶行为报警数据
    private var mAdasList: ArrayList<AdasDataX> = arrayListOf()
    private val mAdasAdapter: AdasAlarmAdapter by lazy { AdasAlarmAdapter(mAdasList) }

    //报警类型
    private var type: String = ""

    //当前的页数
    private var page: Int = 1

    //刷新开始时列表已到的页数，刷新失败时退回
    private var pageBeforeRefresh: Int = 1

    //车牌号
    private var platNo: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm_search)
        initDefaultShowView()
    }

    private fun initDefaultShowView() {
        // Any value other than 1 selects the ADAS list. The three string extras are
        // force-unwrapped, so starting this screen without any one of them throws here.
        mShowAlarmType = intent.getIntExtra("ShowAlarmType", 1)
        type = intent.getStringExtra("VehType")!!
        mAlarmSystemCode = intent.getStringExtra("AlarmSystemCode")!!
        mAlarmTypeCode = intent.getStringExtra("AlarmTypeCode")!!

        tv_back.setOnClickListener(this)
        img_clean.setOnClickListener(this)
        img_search.setOnClickListener(this)
        img_pick.setOnClickListener(this)
        et_search.setOnEditorActionListener(mActionListener)

        // Each adapter gets its own inflated empty view, since one Android view can have only one
        // parent.
        val vehEmptyView = View.inflate(this, R.layout.empty_view, null)
        val adasEmptyView = View.inflate(this, R.layout.empty_view, null)

        mVehAdapter.run {
            setEmptyView(vehEmptyView)
            setAnimationWithDefault(BaseQuickAdapter.AnimationType.SlideInBottom)
        }
        mAdasAdapter.run {
            setEmptyView(adasEmptyView)
            setAnimationWithDefault(BaseQuickAdapter.AnimationType.SlideInBottom)
        }

        //刷新和加载逻辑
        smartRefreshLayout.setEnableScrollContentWhenLoaded(true)
        smartRefreshLayout.setOnRefreshListener(mRefreshListener)
        smartRefreshLayout.setOnLoadMoreListener(mLoadMoreListener)

        // The adapter is chosen only here, and mShowAlarmType is not changed afterwards, so every
        // later fetch fills this same list.
        if (1 == mShowAlarmType) {
            recyclerView.adapter = mVehAdapter
        } else {
            recyclerView.adapter = mAdasAdapter
        }

    }

    private val mActionListener = TextView.OnEditorActionListener { view, actionId, event ->
        when (actionId) {
            EditorInfo.IME_ACTION_SEARCH -> {
                closeInputKeyboard(img_search)
                search()
            }
        }
        // Returning false reports the editor action as not handled.
        false
    }

    override fun onClick(v: View?) {
        // Clicks that ViewUtil.isFastClick flags are dropped before any branch runs.
        if (ViewUtil.isFastClick()) return
        when (v?.id) {
            //返回
            R.id.tv_back -> onBackPressed()

            //清除
            R.id.img_clean -> {
                et_search.setText("")
            }

            //查询
            R.id.img_search -> search()
        }
    }

    private fun search() {
        // Both ends are trimmed, so "  ABC " searches for "ABC"; blank input only shows a toast
        // and sends no request.
        val searchName = et_search.text.toString().trimStart().trimEnd()
        if (!TextUtils.isEmpty(searchName)) {
            //发起网络请求查询
            page = 1
            smartRefreshLayout.resetNoMoreData()
            platNo = searchName
            if (1 == mShowAlarmType) { //查询车辆报警记录
                getVehAlarmList()
            } else {  //查询adas
                getAdasAlarmList()
            }
        } else {
            toast("请输入车牌号查询")
        }
    }

    private fun getVehAlarmList() {
        loadingDialog.show()
        // The vehicle query asks for 10 records per page and passes the current page, platNo and
        // type. The subscription is registered through addDisposables.
        addDisposables(
            RetrofitManager.apiHelper.getVehicleAlarmRecord(10, page, platNo, type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { model ->
                    showAlarmRecords(model)
                }, Consumer {
                    // On failure the dialog is closed and the error printed; the list keeps its
                    // current rows.
                    loadingDialog.dismiss()
                    it.printStackTrace()
                    finishFailedLoad()
                    toast(DataServer.NETWORK_ERROR_MESSAGE)
                })
        )
    }

    private fun showAlarmRecords(model: VehicleAlarmModel) {
        loadingDialog.dismiss()
        // Only code 9200 counts as success; any other code shows the server message as a toast.
        if (model.code == 9200) {
            if (page == 1) {
                mVehList.clear()
                isRefreshing = false
                smartRefreshLayout.finishRefresh()
            }
            //数据加载完成
            if (isLoadingMore) {
                isLoadingMore = false
                // An empty page after a load-more marks the end. For example, if page 3 returns no
                // records, the footer switches to no-more-data.
                if (model.data.records.isNullOrEmpty()) {
                    smartRefreshLayout.finishLoadMoreWithNoMoreData()
                } else {
                    smartRefreshLayout.finishLoadMore()
                }
            }
            mVehList.addAll(model.data.records)
            mVehAdapter.notifyDataSetChanged()
        } else {
            toast(model.msg)
            finishFailedLoad()
        }
    }

    private fun getAdasAlarmList() {
        loadingDialog.show()
        val map: HashMap<String, String> = HashMap()
        // The ADAS query asks for 20 rows per page, and every parameter is sent as a string.
        map["pageSize"] = "20"
        map["pageNumber"] = page.toString()

        if (!TextUtils.isEmpty(mAlarmSystemCode)) {
            map["alarmSystemCode"] = mAlarmSystemCode
        }
        if (!TextUtils.isEmpty(mAlarmTypeCode)) {
            map["alarmTypeCode"] = mAlarmTypeCode
        }

        // The plate-or-enterprise filter is the last searched text, platNo, so refresh and
        // load-more page the same query even after the box has been edited.
        if (!TextUtils.isEmpty(platNo)) {
            map["plateNoOrEnterpriseName"] = platNo
        }
        addDisposables(RetrofitManager.apiHelper.getAdasAlarmList(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { model ->
                showAdasAlarmList(model)
            }, Consumer {
                it.printStackTrace()
                loadingDialog.dismiss()
                finishFailedLoad()
                toast(DataServer.NETWORK_ERROR_MESSAGE)
            }))
    }

    private fun showAdasAlarmList(model: AdasModel) {
        loadingDialog.dismiss()
        // ADAS responses use a success flag rather than a code. A null or empty dataList adds
        // nothing but still finishes the refresh and load-more states.
        if (model.success) {
            if (page == 1) {
                mAdasList.clear()
                isRefreshing = false
                smartRefreshLayout.finishRefresh()
            }
            //数据加载完成
            if (isLoadingMore) {
                isLoadingMore = false
                if (model.data.dataList.isNullOrEmpty()) {
                    smartRefreshLayout.finishLoadMoreWithNoMoreData()
                } else {
                    smartRefreshLayout.finishLoadMore()
                }
            }
            if (!model.data.dataList.isNullOrEmpty()) {
                mAdasList.addAll(model.data.dataList)
            }
            mAdasAdapter.setName(platNo)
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
            page -= 1
            smartRefreshLayout.finishLoadMore()
        }
    }

    // Refresh goes back to page 1, so the show method replaces the list instead of appending to
    // it.
    private val mRefreshListener = OnRefreshListener {
        isRefreshing = true
        pageBeforeRefresh = page
        page = 1
        if (1 == mShowAlarmType) {
            getVehAlarmList()
        } else {
            getAdasAlarmList()
        }
    }

    private val mLoadMoreListener = OnLoadMoreListener {
        isLoadingMore = true
        // The page is incremented before the fetch, so the first load-more after a search requests
        // page 2.
        page += 1
        if (1 == mShowAlarmType) {
            getVehAlarmList()
        } else {
            getAdasAlarmList()
        }
    }

}
