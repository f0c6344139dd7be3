/*
 * Shows one alarm's details taken from the launching Intent and, when an alarm number is present,
 * fetches the alarm's files and pages through them in a ViewPager. initView fills the labels from
 * the extras. It then either shows the empty layout or calls getAdasAlarmFile, whose response
 * reaches showFiles on the main thread. showFiles installs the pager adapter that the page
 * listener and the arrow clicks read for bounds. It also collects type-1 file URIs into imgUrls,
 * which findBigImage hands to ImageViewer.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.jaltelio.common_library.utils.ViewUtil
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity
import com.jaltelio.driver_client_new.model.response.AlarmFileModel
import com.jaltelio.driver_client_new.ui.adapter.AlarmPagerAdapter
import com.jaltelio.driver_client_new.utils.RetrofitManager
import com.jaltelio.driver_client_new.view.ImageViewer

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AlarmDetailActivity : BaseActivity() ,View.OnClickListener{

    private var loadingPopup: BasePopupView? = null
    private var alarmNumStr: String? = ""
    private var alarmTypeName: String? = ""
    private var plateNo: String? = ""
    private var enterpriseName: String? = ""
    private var alarmCarSpeed: String? = ""
    private var drivingDirection: String? = ""
    private var alarmDateTime: String? = ""
    private var alarmLocation: String? = ""

    /**
     * Null until a successful response arrives, so the page listener and the right arrow both
     * check it before reading count.
     */
    private var adapter : AlarmPagerAdapter?= null

    private val listener = object : ViewPager.OnPageChangeListener{
        override fun onPageScrolled(position: Int,positionOffset: Float,positionOffsetPixels: Int) {

            // Runs on every scroll frame. It hides the arrow that points past the last or first
            // page and shows both arrows elsewhere, then writes a 1-based counter: position 2 of 5
            // pages reads 3/5. With a single page, position 0 matches the first branch, so only
            // the right arrow is hidden.
            adapter?.count?.let {
                if (position == it - 1){
                    findViewById<FrameLayout>(R.id.flRight).visibility = View.GONE
                }else if (position == 0){
                    findViewById<FrameLayout>(R.id.flLeft).visibility = View.GONE
                }else{
                    findViewById<FrameLayout>(R.id.flLeft).visibility = View.VISIBLE
                    findViewById<FrameLayout>(R.id.flRight).visibility = View.VISIBLE
                }
                findViewById<TextView>(R.id.tvIndex).text = (position + 1).toString() + "/" + it
            }
        }

        override fun onPageSelected(p0: Int) {

        }
        override fun onPageScrollStateChanged(p0: Int) {

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm_detail)
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvTitle).text = "报警信息"
        findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            onBackPressed()
        }
        // Any of these extras may be absent, so most labels below fall back to "-" when the value
        // is null.
        alarmNumStr = intent.getStringExtra("alarmNumStr")
        alarmTypeName = intent.getStringExtra("alarmTypeName")
        plateNo = intent.getStringExtra("plateNo")
        enterpriseName = intent.getStringExtra("enterpriseName")
        alarmCarSpeed = intent.getStringExtra("alarmCarSpeed")
        drivingDirection = intent.getStringExtra("drivingDirection")
        alarmDateTime = intent.getStringExtra("alarmDateTime")
        alarmLocation = intent.getStringExtra("alarmLocation")
        findViewById<TextView>(R.id.tvAlarmTypeName).text = alarmTypeName ?: "-"
        findViewById<TextView>(R.id.tvPlateNo).text = plateNo ?: "-"
        findViewById<TextView>(R.id.tvEnterpriseName).text = enterpriseName ?: "-"
        findViewById<TextView>(R.id.tvAlarmCarSpeed).text = "$alarmCarSpeed" + "km/h"
        findViewById<TextView>(R.id.tvDrivingDirection).text = drivingDirection ?: "-"
        findViewById<TextView>(R.id.tvAlarmDateTime).text = alarmDateTime ?: "-"
        findViewById<TextView>(R.id.tvAlarmLocation).text = alarmLocation ?: "-"

        loadingPopup = XPopup.Builder(this)
            .asLoading("正在加载...")
            .bindLayout(R.layout.layout_loading)
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(listener)
        findViewById<FrameLayout>(R.id.flLeft).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.flRight).setOnClickListener(this)
        // A null or empty alarm number skips the request entirely, so the !! in getAdasAlarmFile
        // only ever sees a non-empty value.
        if (alarmNumStr.isNullOrEmpty()){
            findViewById<LinearLayout>(R.id.layEmpty).visibility = View.VISIBLE
        }else{
            loadingPopup?.show()
            getAdasAlarmFile()
        }
    }

    override fun onClick(p0: View?) {
        // Returns without acting when ViewUtil.isFastClick reports true, so the tap is ignored.
        if (ViewUtil.isFastClick()) return
        when(p0?.id){
            R.id.flRight -> {
                val index = findViewById<ViewPager>(R.id.viewPager).currentItem
                // The check index <= count - 2 keeps the target inside the pager: with 4 pages,
                // index 2 moves to 3, but index 3 stays where it is.
                if (adapter != null && index <= adapter!!.count - 2) findViewById<ViewPager>(R.id.viewPager).currentItem = index + 1
            }
            R.id.flLeft -> {
                val index = findViewById<ViewPager>(R.id.viewPager).currentItem
                // Index 0 stays on the first page.
                if (index >= 1) findViewById<ViewPager>(R.id.viewPager).currentItem = index - 1
            }
        }
    }

    private fun getAdasAlarmFile(){
        // The request runs on the io scheduler and both callbacks run on the main thread, where
        // the views are changed. An error is only logged, so the views keep what initView set.
        RetrofitManager.apiHelper.getAdasAlarmFile(alarmNumStr!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                loadingPopup?.dismiss()
                showFiles(it)
            },{
                it.printStackTrace()
                loadingPopup?.dismiss()
            })
    }

    private fun showFiles(mod: AlarmFileModel) {
        if (mod.success) {
            // The adapter is installed before the emptiness check below, so the pager gets an
            // adapter even when there are no files.
            adapter = AlarmPagerAdapter(supportFragmentManager, mod.data)
            findViewById<ViewPager>(R.id.viewPager).adapter = adapter
            if (mod.data.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tvIndex).visibility = View.GONE
                findViewById<LinearLayout>(R.id.layEmpty).visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.flLeft).visibility = View.GONE
                findViewById<FrameLayout>(R.id.flRight).visibility = View.GONE

            }else{
                findViewById<TextView>(R.id.tvIndex).visibility = View.VISIBLE
                // The counter starts at 1/size here because the scroll listener only rewrites it
                // once paging begins.
                findViewById<TextView>(R.id.tvIndex).text = "1/" + adapter!!.count
                for (i in mod.data){
                    // Only type-1 entries are collected. A missing lookUri becomes an empty
                    // string, so each type-1 entry still takes one slot.
                    if (i.type == 1) imgUrls.add(i.lookUri?:"")
                }
            }

        }else{
            toast(mod.msg)
            findViewById<FrameLayout>(R.id.flLeft).visibility = View.GONE
            findViewById<FrameLayout>(R.id.flRight).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layEmpty).visibility = View.VISIBLE
        }
    }

    /**
     * Filled by showFiles and passed whole to ImageViewer.
     */
    private val imgUrls = ArrayList<String>()
    /**
     * The position is forwarded unchanged. It therefore indexes imgUrls, which holds only the
     * type-1 entries, not every page in the pager.
     */
    fun findBigImage(position: Int){
        Intent(this, ImageViewer::class.java).apply {
            putStringArrayListExtra("urls", imgUrls)
            putExtra("position", position)
            startActivity(this)
        }
    }
}
