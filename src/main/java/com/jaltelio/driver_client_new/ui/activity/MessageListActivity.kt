/*
 * Shows the driver's messages page by page, supports pull-to-refresh and load-more, marks one or
 * all messages as read, and opens the task linked to a type 26 message. Each request runs on the
 * io scheduler, delivers its result on the main thread and is registered through addDisposables.
 * getMessageList hands each response to showMessages, which appends it to the list that the
 * adapter wraps. The page, isRefreshing and isLoadingMore fields are set before a request so that
 * showMessages knows which refresh-layout indicator to finish; a failed request finishes it too.
 * Marking messages read posts an UnReadMessageEvent on EventBus so that subscribers can update
 * their unread counts.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity
import com.jaltelio.driver_client_new.model.event.UnReadMessageEvent
import com.jaltelio.driver_client_new.model.response.MessageItem
import com.jaltelio.driver_client_new.model.response.MessageModel
import com.jaltelio.driver_client_new.model.response.ResultModel
import com.jaltelio.driver_client_new.model.response.TaskInfoModel
import com.jaltelio.driver_client_new.ui.adapter.MessageAdapter
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.RetrofitManager
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_message_list.*

import org.greenrobot.eventbus.EventBus

class MessageListActivity : BaseActivity(), OnItemClickListener {

    /**
     * One-based page number sent with each request; reset to 1 on refresh and incremented on
     * load-more.
     */
    private var page = 1
    /**
     * Set by the refresh listener and cleared once showMessages has called finishRefresh.
     */
    private var isRefreshing: Boolean = false
    /**
     * Set by the load-more listener and cleared once showMessages has finished the load-more
     * indicator.
     */
    private var isLoadingMore: Boolean = false
    /**
     * The adapter holds this same list instance, so every change here must be followed by
     * notifyDataSetChanged.
     */
    private val list = arrayListOf<MessageItem>()
    /**
     * Created on first use in initView and wraps the shared list.
     */
    private val adapter by lazy { MessageAdapter(list) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_list)
        initView()
    }

    private fun initView() {
        tvTitle.text = "消息中心"
        imgBack.setOnClickListener { onBackPressed() }

        refreshLayout.setOnRefreshListener(mRefreshListener)
        refreshLayout.setOnLoadMoreListener(mLoadMoreListener)

        // The response arrives later on the main thread, by which point the rest of initView has
        // attached the adapter.
        getMessageList()
        val emptyView = View.inflate(this, R.layout.empty_content_view, null)
        val tipView = emptyView.findViewById<TextView>(R.id.tvTip)
        tipView.text = "暂无消息通知"
        adapter.setEmptyView(emptyView)
        adapter.setOnItemClickListener(this)
        recyclerView.adapter = adapter
        flCleanMsg.visibility = View.VISIBLE

        /**
         * 清除消息中心所有未读消息
         */
        flCleanMsg.setOnClickListener { cleanUnReadMessage() }
    }

    /**
     * 清除消息中心所有未读消息
     */
    private fun cleanUnReadMessage() {
        // The server is only called when DataServer's unread counter is positive; at zero a toast
        // is shown instead.
        if (DataServer.mUnReadMessageCount > 0) {
            this.updateAllMessageStatus()
        } else {
            this.toast("没有可清除的消息")
        }
    }

    private val mRefreshListener = OnRefreshListener {
        // The list is cleared before the request so that the fresh first page replaces the old
        // items rather than being appended to them.
        page = 1
        list.clear()
        isRefreshing = true
        getMessageList()
    }

    private val mLoadMoreListener = OnLoadMoreListener {
        // For example, after the first load this requests page 2, and the response is appended
        // below page 1.
        page += 1
        isLoadingMore = true
        getMessageList()
    }

    /**
     *   page 从 1 页开始
     */
    private fun getMessageList() {
        loadingDialog.show()
        addDisposables(RetrofitManager.apiOrderHelper.getMessages(10,page).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ messageModel ->
                    showMessages(messageModel)
                }, {
                    it.printStackTrace()
                    loadingDialog.dismiss()
                    finishFailedLoad()
                    toast(DataServer.NETWORK_ERROR_MESSAGE)
                }, {
                    // The dialog is dismissed in the completion callback.
                    loadingDialog.dismiss()
                }))
    }

    private fun showMessages(messageModel: MessageModel) {
        when (messageModel.code) {
            1 -> {
                // After a refresh the list was cleared beforehand, so it ends up holding only page
                // 1.
                list.addAll(messageModel.data.list)
                if (isRefreshing) {
                    refreshLayout.finishRefresh()
                    isRefreshing = false
                }
                if (isLoadingMore) {
                    // An empty page during load-more calls finishLoadMoreWithNoMoreData, which
                    // marks the list as fully loaded.
                    if (messageModel.data.list == null || messageModel.data.list.size == 0) {
                        refreshLayout.finishLoadMoreWithNoMoreData()
                    } else {
                        refreshLayout.finishLoadMore()
                    }
                    isLoadingMore = false
                }
            }
            else -> {
                toast(messageModel.message)
                finishFailedLoad()
            }
        }
        // Runs for both success and error codes, so the list is redrawn either way.
        adapter.notifyDataSetChanged()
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

    private fun updateMessageStatus(id: String) {
        loadingDialog.show()
        addDisposables(RetrofitManager.apiOrderHelper.updateMessageStatus(id).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    showResult(result)
                }, {
                    it.printStackTrace()
                    loadingDialog.dismiss()
                    toast(DataServer.NETWORK_ERROR_MESSAGE)
                }, {
                    loadingDialog.dismiss()
                }))

    }

    private fun updateAllMessageStatus() {
        loadingDialog.show()
        addDisposables(RetrofitManager.apiOrderHelper.updateAllMessageStatus().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    showAllUpdateResult(result)
                }, {
                    it.printStackTrace()
                    loadingDialog.dismiss()
                    toast(DataServer.NETWORK_ERROR_MESSAGE)
                }, {
                    loadingDialog.dismiss()
                }))

    }

    private fun showResult(result: ResultModel) {
        loadingDialog.dismiss()
        // The event is posted without checking the result code.
        EventBus.getDefault().post(UnReadMessageEvent())
    }

    private fun showAllUpdateResult(result: ResultModel) {
        loadingDialog.dismiss()
        when (result.code) {
            1 -> {
                // Code 1 reloads from page 1 with isRefreshing set, just like a pull-to-refresh.
                page = 1
                list.clear()
                isRefreshing = true
                getMessageList()
            }
            else -> {
                toast(result.message)
            }
        }
        // Posted in both branches so that unread counts are recomputed elsewhere.
        EventBus.getDefault().post(UnReadMessageEvent())
    }


    override fun onItemClick(quickAdapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // The item is marked read locally before the server replies, so it redraws as read at
        // once.
        list[position].readState = 1
        updateMessageStatus(list[position].id)
        quickAdapter.notifyDataSetChanged()

        // Type 26 messages carry a task number in remark and open that task's detail screen.
        if (list[position].type == 26) {
            // 类型 26 的消息，remark 字段为运单号，打开对应运单详情
            getTaskDetail(list[position].remark)
        }
    }

    private fun getTaskDetail(taskNo: String) {
        // An empty remark skips the request.
        if (taskNo.isEmpty()) return
        RetrofitManager.apiOrderHelper.getTaskInfo(DataServer.mUserEnterpriseId, taskNo, DataServer.mVehicleId.toString()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showTaskInfo(it)
                }, {
                    it.printStackTrace()
                }, {

                })
    }

    private fun showTaskInfo(it: TaskInfoModel) {
        if (it.code == 1) {
            // A state above 3 opens the completed view, which also receives the vehicle id; for
            // example, state 4 opens TaskCompleteDetailActivity and state 3 opens
            // TaskDetailActivity.
            if (it.data.state > 3) {
                val intent = Intent(this, TaskCompleteDetailActivity::class.java)
                intent.putExtra("taskNo", it.data.taskNo)
                intent.putExtra("vehicleId", DataServer.mVehicleId.toString())
                startActivity(intent)
                // Passing 0 for both animations turns off the screen transition.
                overridePendingTransition(0, 0)
            } else {
                val intent = Intent(this, TaskDetailActivity::class.java)
                intent.putExtra("taskNo", it.data.taskNo)
                startActivity(intent)
                overridePendingTransition(0, 0)
            }
        }
    }
}
