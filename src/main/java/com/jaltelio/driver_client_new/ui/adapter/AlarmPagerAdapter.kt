/*
 * Builds one pager page per alarm attachment: an ImageFragment for type 1 and a VideoFragment for
 * type 4. Each page gets its type, its index as a string and lookUri through a Bundle. The
 * fragments are created once in init, and getItem returns them from that list by position.
 */
package com.jaltelio.driver_client_new.ui.adapter

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.jaltelio.driver_client_new.model.response.AlarmFileData
import com.jaltelio.driver_client_new.ui.fragment.child.ImageFragment
import com.jaltelio.driver_client_new.ui.fragment.child.VideoFragment
import java.util.ArrayList

class AlarmPagerAdapter(fm: FragmentManager, var data: List<AlarmFileData>?) :
    FragmentStatePagerAdapter(fm) {

    private val mFragments: ArrayList<Fragment> = ArrayList()
    override fun getItem(position: Int): Fragment {
        return mFragments[position]
    }


    override fun getCount(): Int {
        // Null and empty data both give zero pages; otherwise there is one page per fragment, so
        // an item of another type adds no page that getItem cannot build.
        return if (data.isNullOrEmpty()) {
            0
        } else mFragments.size
    }

    init {
        // Items of any other type get no fragment, but "position" is still the index in data. For
        // example, with data [image, other, video], the video page receives "2" and sits at
        // mFragments index 1.
        data?.forEachIndexed { index, item ->
            if (item.type == 1) {
                val fragment = ImageFragment()
                val bundle = Bundle()
                bundle.putInt("type", item.type)
                bundle.putString("position", index.toString())
                bundle.putString("url", item.lookUri)
                fragment.arguments = bundle
                mFragments.add(fragment)
            } else if (item.type == 4) {
                val videoFragment = VideoFragment()
                val bundle = Bundle()
                bundle.putInt("type", item.type)
                bundle.putString("position", index.toString())
                bundle.putString("url", item.lookUri)
                videoFragment.arguments = bundle
                mFragments.add(videoFragment)
            }
        }
    }

    /**
     * POSITION_NONE makes FragmentStatePagerAdapter treat every page as changed on
     * notifyDataSetChanged, so it recreates the pages instead of keeping the existing ones.
     */
    override fun getItemPosition(obj: Any): Int {
        return POSITION_NONE
    }
}
