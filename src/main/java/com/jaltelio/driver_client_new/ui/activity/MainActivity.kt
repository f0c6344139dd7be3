/*
 * The main screen: a tab bar over the Monitor, Task and Me tabs, with a red dot on the Me tab
 * while an alarm push is unread. The chosen tab is kept in DataServer.currentIndex, which the
 * tabs read to know whether they are the one showing; tabs are hidden rather than removed, so
 * each one hears onHiddenChanged. The unread-message count is fetched when the screen resumes and
 * whenever an UnReadMessageEvent says it changed; it is stored in DataServer and announced with
 * NeedUpdateUnReadMessageEvent for the badges. A push notification opens this screen with its
 * "key_type": an alarm shows the Me tab with the dot, a task message shows the Task tab and the
 * message list. An update that the splash found is offered when the screen opens.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.jaltelio.common_library.utils.DialogUtil
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity
import com.jaltelio.driver_client_new.model.event.AlarmMessageEvent
import com.jaltelio.driver_client_new.model.event.NeedUpdateUnReadMessageEvent
import com.jaltelio.driver_client_new.model.event.UnReadMessageEvent
import com.jaltelio.driver_client_new.ui.fragment.MeFragment
import com.jaltelio.driver_client_new.ui.fragment.MonitorFragment
import com.jaltelio.driver_client_new.ui.fragment.TaskFragment
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.RetrofitManager

import com.king.app.updater.AppUpdater

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_main.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity() {

    private val tabs: List<TextView> by lazy { listOf(tvMonitor, tvTask, tvMe) }

    private val fragments = arrayOfNulls<Fragment>(3)
    /** The unread count in flight; a newer request replaces it, so an older count never lands last. */
    private var unReadRequest: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        EventBus.getDefault().register(this)
        tabs.forEachIndexed { index, tab -> tab.setOnClickListener { showTab(index) } }
        if (DataServer.mUnReadAlarmMessage) showAlarmView()
        showTab(DataServer.currentIndex)
        handlePush(intent)
        if (DataServer.mNeedUpdate) DialogUtil.showUpdateDialog(this, DataServer.mUpdateContent, "立即更新") {
            AppUpdater(this, DataServer.mUpdateUrl).start()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handlePush(intent)
    }

    override fun onResume() {
        super.onResume()
        getUnReadCount()
    }

    fun showTab(index: Int) {
        DataServer.currentIndex = index
        val transaction = supportFragmentManager.beginTransaction()
        fragments.forEachIndexed { i, fragment -> if (i != index && fragment != null) transaction.hide(fragment) }
        val shown = fragments[index]
        if (shown == null) {
            val created = when (index) {
                0 -> MonitorFragment()
                1 -> TaskFragment()
                else -> MeFragment()
            }
            fragments[index] = created
            transaction.add(R.id.flContent, created)
        } else {
            transaction.show(shown)
        }
        transaction.commitNow()
        tabs.forEachIndexed { i, tab ->
            tab.setTextColor(ContextCompat.getColor(this, if (i == index) R.color.colorPrimary else R.color.colorBlack4))
        }
    }

    private fun handlePush(intent: Intent?) {
        val type = intent?.getStringExtra("key_type") ?: return
        if (type in listOf("1", "3", "4", "8", "30")) {
            showAlarmView()
            showTab(2)
        } else {
            showTab(1)
            startActivity(Intent(this, MessageListActivity::class.java))
        }
    }

    private fun getUnReadCount() {
        unReadRequest?.dispose()
        unReadRequest = RetrofitManager.apiOrderHelper.getMsgUnreadCount()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it.code == 1) {
                        DataServer.mUnReadMessageCount = it.data.msgCount
                        EventBus.getDefault().post(NeedUpdateUnReadMessageEvent())
                    }
                }, {
                    it.printStackTrace()
                })
        addDisposables(unReadRequest)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventReceive(event: UnReadMessageEvent) {
        getUnReadCount()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventReceive(event: AlarmMessageEvent) {
        showAlarmView()
    }

    fun showAlarmView() {
        DataServer.mUnReadAlarmMessage = true
        tabAlarmView.visibility = View.VISIBLE
    }

    fun hideAlarmView() {
        tabAlarmView.visibility = View.GONE
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
