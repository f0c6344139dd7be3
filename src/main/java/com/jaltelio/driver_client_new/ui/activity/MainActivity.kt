/*
 * The main screen: a tab bar over the Monitor, Task and Me tabs, with a red dot on the Me tab
 * while an alarm push is unread. The chosen tab is kept in DataServer.currentIndex, which the
 * tabs read to know whether they are the one showing.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity
import com.jaltelio.driver_client_new.utils.DataServer

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {

    private val tabs: List<TextView> by lazy { listOf(tvMonitor, tvTask, tvMe) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        tabs.forEachIndexed { index, tab -> tab.setOnClickListener { showTab(index) } }
        if (DataServer.mUnReadAlarmMessage) showAlarmView()
        showTab(DataServer.currentIndex)
    }

    fun showTab(index: Int) {
        DataServer.currentIndex = index
        tabs.forEachIndexed { i, tab ->
            tab.setTextColor(ContextCompat.getColor(this, if (i == index) R.color.colorPrimary else R.color.colorBlack4))
        }
    }

    fun showAlarmView() {
        alarmView.visibility = View.VISIBLE
    }

    fun hideAlarmView() {
        alarmView.visibility = View.GONE
    }
}
