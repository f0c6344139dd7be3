/*
 * Shows the user agreement page in a WebView with a back button. onCreate sets the layout and then
 * calls initDefaultShowView, which wires the back icon, configures the WebView settings and loads
 * the agreement URL.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView

import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity

class AgreementActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement)

        initDefaultShowView()

    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initDefaultShowView(){

        findViewById<ImageView>(R.id.tv_back).setOnClickListener { onBackPressed() }

        // Settings are applied before loadUrl below so that the first load already uses them.
        findViewById<WebView>(R.id.web).settings.apply {
            javaScriptEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true  // 缩放至屏幕的大小
            layoutAlgorithm=WebSettings.LayoutAlgorithm.SINGLE_COLUMN;  //WebSettings.LayoutAlgorithm.SINGLE_COLUMN:适应内容大小,另一个:NARROW_COLUMNS：适应屏幕
            // With no cache, the agreement page is fetched from the network on every open.
            cacheMode = WebSettings.LOAD_NO_CACHE
            allowFileAccess = true
            setNeedInitialFocus(true)

            javaScriptCanOpenWindowsAutomatically = true
            loadsImagesAutomatically = true
            defaultTextEncodingName = "utf-8" //设置编码格式

            defaultFontSize = 20
            minimumFontSize = 12
        }
        findViewById<WebView>(R.id.web).loadUrl("https://apk.agreement-host.example/agreement/user.html")

    }

}
