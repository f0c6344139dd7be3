/*
 * Shows the driver's task list in a pull-to-refresh RecyclerView, with a message badge and an
 * optional vehicle QR-code button. Showing the fragment or pulling to refresh first disposes any
 * running poll, then starts a new one that fetches the list at once and again every ten seconds.
 * Resuming while DataServer.currentIndex is 1 also starts a poll, and hiding or pausing the
 * fragment disposes it. Each network result arrives on the main thread, replaces the whole backing
 * list and ends the refresh animation. EventBus events, registered while the view exists, keep the
 * badge count and QR button in step with DataServer.
 */
package com.jaltelio.driver_client_new.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.jaltelio.common_library.utils.DialogUtil
import com.jaltelio.common_library.utils.ViewUtil
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseFragment
import com.jaltelio.driver_client_new.model.event.AccountRefreshSuccessEvent
import com.jaltelio.driver_client_new.model.event.NeedUpdateUnReadMessageEvent
import com.jaltelio.driver_client_new.model.response.TaskListData
import com.jaltelio.driver_client_new.model.response.TaskListModel
import com.jaltelio.driver_client_new.ui.activity.MessageListActivity
import com.jaltelio.driver_client_new.ui.activity.TaskDetailActivity
import com.jaltelio.driver_client_new.ui.adapter.TaskAdapter
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.RetrofitManager
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

class TaskFragment : BaseFragment(), View.OnClickListener, OnItemClickListener {

    /**
     * Text of the empty-state view, set once when the view is built.
     */
    private lateinit var tvTip: TextView

    /**
     * Backing list shared with the adapter; showTaskList clears and refills this same instance,
     * and onItemClick indexes into it by position.
     */
    private val list = arrayListOf<TaskListData>()
    private val adapter by lazy {
        TaskAdapter(list)
    }
    /**
     * Bound to the message button of each new view in initView.
     */
    private lateinit var msgBadge: Badge
    /**
     * Holds the latest single network request started by the poll; each tick disposes the one
     * before and overwrites this reference.
     */
    var timeTaskRequest: Disposable? = null
    /**
     * Ten-second interval subscription; refresh and hidden-change dispose it before starting
     * another.
     */
    private var loopTaskRequest: Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_task, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
        initView()
    }

    private fun initView() {
        view!!.findViewById<FrameLayout>(R.id.flMsg).setOnClickListener(this)
        view!!.findViewById<FrameLayout>(R.id.flQRCode).setOnClickListener(this)
        msgBadge = QBadgeView(context).bindTarget(view!!.findViewById<FrameLayout>(R.id.flMsg))
        // Initial count comes from DataServer; later changes arrive through
        // NeedUpdateUnReadMessageEvent.
        msgBadge.setBadgeNumber(DataServer.mUnReadMessageCount)
        // An empty QR string hides the QR button; the same rule runs again on
        // AccountRefreshSuccessEvent.
        if (DataServer.mVehicleQRCode.length == 0) {
            view!!.findViewById<FrameLayout>(R.id.flQRCode).visibility = View.GONE
        } else {
            view!!.findViewById<FrameLayout>(R.id.flQRCode).visibility = View.VISIBLE
        }

        view!!.findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // Inflated with no parent; the adapter shows it whenever the list is empty.
        val emptyView = View.inflate(context, R.layout.empty_content_view, null)
        tvTip = emptyView.findViewById(R.id.tvTip)
        tvTip.text = "暂无运输任务"
        adapter.setEmptyView(emptyView)
        adapter.setOnItemClickListener(this)
        adapter.notifyDataSetChanged()

        view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            .setOnRefreshListener(mRefreshListener)
    }

    /**
     * Becoming visible restarts polling from scratch; becoming hidden only stops it.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            stopLoopTaskList()
            getTaskList()
        } else {
            stopLoopTaskList()
        }
    }

    override fun onPause() {
        super.onPause()
        stopLoopTaskList()
    }

    override fun onResume() {
        super.onResume()
        // Starts polling only when DataServer.currentIndex equals 1, and unlike onHiddenChanged it
        // does not dispose an earlier poll first.
        if (DataServer.currentIndex == 1) {
            getTaskList()
        }
    }

    override fun onClick(v: View?) {
        // Drops a click that ViewUtil reports as coming too soon after the previous one.
        if (ViewUtil.isFastClick()) {
            return
        }
        when (v?.id) {
            R.id.flMsg -> {
                // A vehicle id of 0 shows the bind-vehicle tip instead of opening the message
                // list.
                if (DataServer.mVehicleId == 0) {
                    showTips()
                } else {
                    forward(MessageListActivity::class.java)
                }
            }

            R.id.flQRCode -> DialogUtil.showCodeDialog(context, DataServer.mVehicleQRCode) {

            }
        }
    }

    private fun showTips() {
        context?.let {
            DialogUtil.showTipDialog(it, "请先绑定车辆", "我知道了") {

            }
        }
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val intent = Intent(context, TaskDetailActivity::class.java)
        // The position indexes the same list the adapter displays, so the clicked row's taskNo is
        // passed on.
        intent.putExtra("taskNo", list[position].taskNo)
        startActivity(intent)
        // Zero animation ids turn off the activity transition.
        activity?.overridePendingTransition(0, 0)
    }

    private val mRefreshListener = OnRefreshListener {
        stopLoopTaskList()
        getTaskList()
    }

    /**
     * 获取任务列表
     */
    private fun getTaskList() {
        //设置间隔时间
        loopTaskRequest = Observable.interval(0, 10, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(// 循环10秒
                {
                    // Runs on the main thread on every interval tick, the first at 0 s and then at
                    // 10 s, 20 s and so on; the request runs on the io scheduler and its result is
                    // delivered on the main thread. A request still running from the tick before
                    // is disposed, so only the newest one can reach the view.
                    timeTaskRequest?.dispose()
                    timeTaskRequest = RetrofitManager.apiOrderHelper
                        .getTaskList(DataServer.mUserEnterpriseId, DataServer.mUserId, null)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ model ->
                            showTaskList(model)
                        }, Consumer { e ->
                            e.printStackTrace()
                            // A failed request still stops the refresh spinner, and the interval
                            // keeps running, so the next tick tries again.
                            view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                                .finishRefresh()
                        })
                }, { e ->
                    e.printStackTrace()
                })
    }

    public fun showTaskList(model: TaskListModel) {
        // Stops the refresh animation whether the response code is a success or not.
        view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        // Code 1 replaces the rows wholesale, so 3 old rows and 5 new ones leave exactly 5; any
        // other code toasts model.message and keeps the old rows.
        if (model.code == 1) {
            list.clear()
            list.addAll(model.list)
            adapter.notifyDataSetChanged()
        } else {
            toast(model.message)
        }
    }

    /**
     * 停止获取任务列表定时器
     */
    private fun stopLoopTaskList() {
        // Disposes the current request first, then the interval so that no further ticks start.
        timeTaskRequest?.dispose()
        loopTaskRequest?.dispose()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventReceive(message: NeedUpdateUnReadMessageEvent) {
        // The event carries nothing used here; the count is read again from DataServer.
        msgBadge.setBadgeNumber(DataServer.mUnReadMessageCount)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventReceive(message: AccountRefreshSuccessEvent) {
        // Re-applies the QR visibility rule after the account data has been refreshed.
        if (DataServer.mVehicleQRCode.length == 0) {
            view!!.findViewById<FrameLayout>(R.id.flQRCode).visibility = View.GONE
        } else {
            view!!.findViewById<FrameLayout>(R.id.flQRCode).visibility = View.VISIBLE
        }
    }

    override fun onDestroyView() {
        // Pairs with the registration in onViewCreated, so a new view registers again.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

}
