/*
 * Full-screen pictures: pages through the "urls" extra starting at "position", with the page
 * index above. A tap on a picture closes the viewer.
 */
package com.jaltelio.driver_client_new.view

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity

import kotlinx.android.synthetic.main.activity_image_viewer.*

class ImageViewer : BaseActivity() {

    // Filled once in onCreate and read by the adapter and showIndex; it stays empty when the
    // intent carries no "urls" list.
    private var urls: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_viewer)
        // A missing extra gives an empty list, so the pager shows no pages instead of failing on
        // null.
        urls = intent.getStringArrayListExtra("urls") ?: arrayListOf()
        viewPager.adapter = object : PagerAdapter() {
            override fun getCount(): Int = urls.size

            // instantiateItem returns the ImageView itself as the page key, so identity is enough
            // to match a view to its page.
            override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val image = ImageView(container.context)
                // A tap on any page closes the whole activity, not just that picture.
                image.setOnClickListener { finish() }
                // Loading is tied to the activity, so Glide drops the request when the viewer
                // finishes.
                Glide.with(this@ImageViewer).load(urls[position]).into(image)
                container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                return image
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                // The key is the view added in instantiateItem, so the cast holds for every page
                // this adapter creates.
                container.removeView(obj as View)
            }
        }
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                showIndex(position)
            }
        })
        // The requested index is clamped into the list: with 3 urls, 5 becomes 2 and -1 becomes 0.
        // With no urls the upper bound is raised to 0, so the range stays valid.
        val position = intent.getIntExtra("position", 0).coerceIn(0, (urls.size - 1).coerceAtLeast(0))
        viewPager.currentItem = position
        // Called directly because the pager reports no page selection when the item is already 0,
        // so the listener would give the first picture no index text.
        showIndex(position)
    }

    @SuppressLint("SetTextI18n")
    private fun showIndex(position: Int) {
        // The index is one-based for display, so the second of three pictures reads "2/3".
        tvIndex.text = "${position + 1}/${urls.size}"
    }
}
