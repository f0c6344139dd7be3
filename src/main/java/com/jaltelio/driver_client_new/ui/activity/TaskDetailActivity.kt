/*
 * Runs one task: a pager holding the task's detail and its route map. The task number comes in
 * the "taskNo" extra. The detail fragment turns off swiping between the two pages while a task
 * state needs the whole screen, and opens the route page through showRouteFragment(); Back on
 * the route page returns to the detail.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter

import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity
import com.jaltelio.driver_client_new.ui.fragment.FragmentMapRoute
import com.jaltelio.driver_client_new.ui.fragment.FragmentTaskDetail

import kotlinx.android.synthetic.main.activity_task_detail.*

class TaskDetailActivity : BaseActivity() {

    var taskNo = ""

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_detail)
        taskNo = intent.getStringExtra("taskNo") ?: ""
        val pages = listOf<Fragment>(FragmentTaskDetail(), FragmentMapRoute())
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment = pages[position]

            override fun getCount(): Int = pages.size
        }
    }

    fun disableScrollHorizontal() {
        viewPager.setNoScroll(true)
    }

    fun showRouteFragment() {
        viewPager.currentItem = 1
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (viewPager.currentItem == 1) {
            viewPager.currentItem = 0
        } else {
            super.onBackPressed()
        }
    }
}
