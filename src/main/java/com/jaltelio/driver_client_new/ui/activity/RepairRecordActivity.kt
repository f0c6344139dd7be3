/*
 * Shows a paged list of repair records in a pull-to-refresh list, fetching 20 records per page
 * from the API. Pull-to-refresh resets the page to 1 and clears the list, load-more increments the
 * page, and both then call getRepairList. On success, showRepairList appends the records and uses
 * the isRefreshing and isLoadingMore flags to end the matching animation. An UploadRepairInfoEvent
 * reloads from page 1, so the activity registers on EventBus in onCreate and unregisters in
 * onDestroy.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity
import com.jaltelio.driver_client_new.model.event.UploadRepairInfoEvent
import com.jaltelio.driver_client_new.model.response.RepairListModel
import com.jaltelio.driver_client_new.model.response.RepairRecord
import com.jaltelio.driver_client_new.ui.adapter.RepairAdapter
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.RetrofitManager
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_repair_record.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RepairRecordActivity : BaseActivity(),View.OnClickListener {

    /**
     * The page is 1-based: refresh and the upload event set it to 1, and load-more adds 1 before
     * requesting, so two load-mores after a refresh ask for page 3.
     */
    private var page = 1
    /**
     * These flags are set by the listeners and cleared once the response, or its failure, has
     * arrived.
     */
    private var isRefreshing = false
    private var isLoadingMore = false
    private var btnCreate :TextView?=null
    /**
     * This is the adapter's backing list; it is changed in place and followed by
     * notifyDataSetChanged, so the instance must never be replaced.
     */
    private val list = ArrayList<RepairRecord>()
    /**
     * The adapter is lazy but wraps this same list instance, so clear and addAll on the list show
     * up after a notify.
     */
    private val adapter: RepairAdapter by lazy { RepairAdapter(list) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_repair_record)
        EventBus.getDefault().register(this)
        initView()
    }

    private fun initView() {
        imgBack.setOnClickListener(this)
        btnRepair.setOnClickListener(this)
        recyclerView.setHasFixedSize(true)
        // The adapter shows this view while the list is empty, and its btn_go button is routed
        // through onClick like the header button.
        val emptyView = View.inflate(this,R.layout.empty_view_with_btn,null)
        btnCreate = emptyView.findViewById(R.id.btn_go)
        btnCreate?.visibility = View.VISIBLE
        btnCreate?.text = "设备报修"
        btnCreate?.setOnClickListener(this)
        adapter.setEmptyView(emptyView)
        recyclerView.adapter = adapter
        refreshLayout.setOnRefreshListener(mRefreshListener)
        refreshLayout.setOnLoadMoreListener(mLoadingMoreListener)
        getRepairList()
    }

    private val mRefreshListener: OnRefreshListener =
        OnRefreshListener { refreshLayout: RefreshLayout ->
            page = 1
            isRefreshing = true
            // The list is cleared before the request so that page 1 replaces the old rows instead
            // of being appended after them.
            list.clear()
            getRepairList()
        }
    private val mLoadingMoreListener: OnLoadMoreListener =
        OnLoadMoreListener { refreshLayout: RefreshLayout ->
            page++
            isLoadingMore = true
            getRepairList()
        }

    private fun getRepairList(){
        loadingDialog.show()
        // The request runs on the io scheduler and is observed on the main thread so
        // showRepairList can touch views. The completion action dismisses the loading dialog, and
        // the error consumer does too, closing any refresh or load-more.
        addDisposables(RetrofitManager.apiHelper.getRepairList(20,page).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                showRepairList(it)
            }, Consumer {
                it.printStackTrace()
                loadingDialog.dismiss()
                finishFailedLoad()
                toast(DataServer.NETWORK_ERROR_MESSAGE)
            }, Action {
                loadingDialog.dismiss()
            }))
    }

    private fun showRepairList(model: RepairListModel) {
        if (model.success){
            list.addAll(model.data.records)

            if (isRefreshing){
                isRefreshing = false
                refreshLayout.finishRefresh()
            }

            if (isLoadingMore){
                isLoadingMore = false
                refreshLayout.finishLoadMore()

                // A load-more that returns no records marks the end of data, which stops further
                // load-more triggers.
                if (model.data.records.isNullOrEmpty()){
                    refreshLayout.finishLoadMoreWithNoMoreData()
                }
            }
            adapter.notifyDataSetChanged()
        }else{
            toast(model.msg)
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
            isRefreshing = false
            page = 0
            refreshLayout.finishRefresh()
        }
        if (isLoadingMore) {
            isLoadingMore = false
            page--
            refreshLayout.finishLoadMore()
        }
        adapter.notifyDataSetChanged()
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.imgBack-> onBackPressed()
            R.id.btnRepair -> forward(RepairCommitActivity::class.java)
            R.id.btn_go -> forward(RepairCommitActivity::class.java)
        }

    }

    /**
     * MAIN thread mode keeps the reload and its view updates on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventReceived(msg: UploadRepairInfoEvent) {
        page = 1
        list.clear()
        getRepairList()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
