/*
 * Shows the current user's transport task records for one month in a paged list with
 * pull-to-refresh and load-more, plus that month's total cost. The month string and the page
 * counter drive every list request. Refresh resets the page to 1 and clears the list, load-more
 * advances the page, and showResult appends each response and ends the matching refresh or footer
 * animation. Picking a new month resets paging and reloads both the list and the cost. Tapping a
 * row opens the detail screen for that task.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.jaltelio.common_library.utils.TimeUtils
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity
import com.jaltelio.driver_client_new.dialog.MonthPickView
import com.jaltelio.driver_client_new.model.request.QueryTaskListBody
import com.jaltelio.driver_client_new.model.response.CostNumModel
import com.jaltelio.driver_client_new.model.response.TaskListData
import com.jaltelio.driver_client_new.model.response.TaskListModel
import com.jaltelio.driver_client_new.ui.adapter.TaskRecordAdapter
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.RetrofitManager
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_task_record.*

class TaskRecordActivity : BaseActivity(), OnItemClickListener, View.OnClickListener {
    private var state = ""
    private var siteName: String? = null
    private var orderNo: String? = null
    private var statePosition = 0
    // 1-based page number sent with each list request; refresh and a month change set it back to
    // 1.
    private var page = 1
    // The adapter is built on this same list, so changes show only after notifyDataSetChanged, and
    // item clicks index into it by position.
    private val list = ArrayList<TaskListData>()
    private val adapter by lazy { TaskRecordAdapter(list) }
    private lateinit var tvTip: TextView
    // Month filter sent with both the task list request and the total cost request.
    private var monthTime=""
    // Tells showResult to finish the load-more footer and check for an empty page.
    private var isLoadingMore = false
    private var isRefreshing = false

    /**
     * 刷新事件
     */
    private val mOnRefreshListener = OnRefreshListener {
        isRefreshing = true
        page = 1
        // showResult only appends, so clearing here keeps page 1 from being added a second time.
        list.clear()
        getTaskList()
    }

    /**
     * 加载更多事件
     */
    private val mOnLoadMoreListener = OnLoadMoreListener {
        isLoadingMore = true
        // Each load-more asks for the next page, for example a second load-more after a refresh
        // requests page "3".
        page += 1
        getTaskList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_record)
        initView()
    }

    private fun initView() {
        tvTitle.text = "运输任务记录"
        imgBack.setOnClickListener(this)
        tvMonth.setOnClickListener(this)
        //默认当前月份
        tvMonth.text = TimeUtils.getCurrentTime().subSequence(0, 7)
        monthTime= TimeUtils.getCurrentTime().subSequence(0, 7).toString()

        refreshLayout.setOnRefreshListener(mOnRefreshListener)
        refreshLayout.setOnLoadMoreListener(mOnLoadMoreListener)
        //空视图
        val empty = View.inflate(this@TaskRecordActivity, R.layout.empty_content_view, null)
        tvTip = empty.findViewById(R.id.tvTip)
        tvTip.text = "暂无完结任务"

        adapter.setOnItemClickListener(this)
        // Shown by the adapter whenever the list holds no items.
        adapter.setEmptyView(empty)
        recyclerView.adapter = adapter
        getTaskList()
        getTaskTotalCost()
    }

    /**
     * 获取任务列表
     */
    private fun getTaskList(){
        // getTaskTotalCost shows the same dialog, and whichever request finishes or fails first
        // dismisses it.
        loadingDialog.show()
        // Sends the page as a string, a fixed page size of "20", the month filter and the user id,
        // with the other fields left null.
        val body = QueryTaskListBody(
            null,
            page.toString(),
            "20",
            null,
            null,
            null,
            monthTime,
            null,
            DataServer.mUserId.toString(),
            "0"
        )
        addDisposables(
            RetrofitManager.apiOrderHelper
                .getTaskRecord(DataServer.mUserEnterpriseId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { showResult(it) },
                    {
                        it.printStackTrace()
                        loadingDialog.dismiss()
                        finishFailedLoad()
                        toast(DataServer.NETWORK_ERROR_MESSAGE)
                    },
                    { loadingDialog.dismiss() }
                )
        )
    }

    /**
     * 展示数据
     */
    private fun showResult(data: TaskListModel) {
        if (data.code == 1) {
            list.addAll(data.list)
            if (isRefreshing) {
                refreshLayout.finishRefresh()
                isRefreshing = false
            }
            if (isLoadingMore) {
                // An empty page during load-more marks the end and stops further load-more.
                // Otherwise only the footer animation ends.
                if (data.list.isNullOrEmpty()) {
                    refreshLayout.finishLoadMoreWithNoMoreData()
                } else {
                    refreshLayout.finishLoadMore()
                }
                isLoadingMore = false
            }
            adapter.notifyDataSetChanged()
        } else {
            // On any code other than 1, the list is left as it is, the message is shown and the
            // refresh or load-more is finished.
            toast(data.message)
            finishFailedLoad()
        }

    }

    /**
     * Ends the refresh or load-more that a failed request leaves open. A failed load-more gives
     * its page back, so the next one asks for the same page again. A refresh emptied the list
     * before it asked, so the rows are redrawn from what the list holds, and the page goes to 0:
     * the next load-more asks for page 1.
     */
    private fun finishFailedLoad() {
        if (isRefreshing) {
            refreshLayout.finishRefresh()
            isRefreshing = false
            page = 0
        }
        if (isLoadingMore) {
            refreshLayout.finishLoadMore()
            isLoadingMore = false
            page -= 1
        }
        adapter.notifyDataSetChanged()
    }
    /**
     * 获取任务总费用
     */
    private fun getTaskTotalCost(){
        loadingDialog.show()
        addDisposables(
            RetrofitManager.apiOrderHelper
                .getTaskTotalCost(DataServer.mUserEnterpriseId,monthTime, DataServer.mUserId.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { showCostNum(it) },
                    {
                        it.printStackTrace()
                        loadingDialog.dismiss()
                    },
                    { loadingDialog.dismiss() }
                )
        )
    }
    /**
     * 展示月度费用
     */
    private fun showCostNum(data:CostNumModel){
        if (data.code==1){
            // A null or empty amount is shown as zero rather than as a bare currency sign.
            if (data.data.isNullOrEmpty()){
                tvCostNum.text="￥ 0"
            }else{
                tvCostNum.text="￥ "+data.data
            }
        }else{
            toast(data.message)
            tvCostNum.text="￥ 0"
        }
    }

    override fun onItemClick(baseAdapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val intent = Intent(this@TaskRecordActivity, TaskCompleteDetailActivity::class.java)
        // The position is valid for the list because the adapter renders this same list.
        intent.putExtra("taskNo",list[position].taskNo)
        intent.putExtra("vehicleId",list[position].vehicleId)
        startActivity(intent)
        // Passing 0 for both animations switches to the detail screen with no transition.
        overridePendingTransition(0, 0)
    }

    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.tvMonth -> pickMonth()
            R.id.imgBack -> onBackPressed()
        }
    }
    private fun pickMonth() {
        val pickView = MonthPickView(0)
        pickView.setResultCallBack(object : MonthPickView.ResultCallBack {
            // Only showTime is used. It becomes the label and the month filter before paging
            // resets and both queries run again.
            override fun onResultSure(beginTime: String, endTime: String, showTime: String) {
                tvMonth.text = showTime
                monthTime=showTime
                page=1
                refreshLayout.resetNoMoreData()
                list.clear()
                // The rows go at once: the cost reply can close the loading dialog before the
                // list arrives, and a tap must not reach a row that is no longer in the list.
                adapter.notifyDataSetChanged()
                getTaskList()
                getTaskTotalCost()
            }

        })
        pickView.show(supportFragmentManager, "time")
    }
}
