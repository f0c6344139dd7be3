/*
 * A grid of picked images followed by an add tile while fewer than selectMax images are present.
 * The host fills it with setList, reads it back with getList, and is told through
 * OnAddPicClickListener when the add tile is tapped. Picture tiles show the compressed file when
 * there is one, open a viewer on tap and remove themselves from the internal list when their
 * delete badge is tapped.
 */
package com.jaltelio.driver_client_new.ui.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.entity.LocalMedia
import com.jaltelio.common_library.utils.ImageUtils
import com.jaltelio.driver_client_new.R

class SuggestionImageAdapter(var context: AppCompatActivity) :
    RecyclerView.Adapter<SuggestionImageAdapter.ImageViewHolder>() {

    private val mList = ArrayList<LocalMedia>()
    private var selectMax = 5

    private val typePicture = 1
    private val typeAdd = 2


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val view = View.inflate(context, R.layout.item_grid_img_suggestion, null)
        return ImageViewHolder(view)
    }


    /**
     * Only the limit changes; the RecyclerView is not redrawn until the adapter is notified.
     */
    fun setSelectMax(num: Int) {
        selectMax = num
    }

    /**
     * Copies the items into the adapter's own list and, like setSelectMax, does not notify the
     * RecyclerView.
     */
    fun setList(list: List<LocalMedia>) {
        mList.clear()
        mList.addAll(list)
    }

    /**
     * Returns the internal list itself, so deletions made in the grid later are visible through
     * what the caller holds.
     */
    fun getList(): List<LocalMedia>{
        return mList
    }

    /**
     * One extra slot holds the add tile while the list is below the limit. With selectMax 5, four
     * images give five items, and five images give five items with no add tile.
     */
    override fun getItemCount() =
        if (mList.size < selectMax) {
            mList.size + 1
        } else {
            mList.size
        }


    /**
     * The slot just after the last image is the add tile. When the list is full, no position
     * reaches mList.size, so every slot is a picture.
     */
    override fun getItemViewType(position: Int) =
        if (position == mList.size) {//最后一个
            typeAdd
        } else {//图片
            typePicture
        }


    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val itemType = getItemViewType(position)
        if (itemType == typeAdd) {
            if (position == selectMax) {
                holder.mImg.visibility = View.GONE
            }
            holder.mImg.setImageResource(R.mipmap.icon_img_place_holder)
            holder.imgDelete.visibility = View.GONE
            holder.itemView.setOnClickListener {
                mOnAddPicClickListener?.onAddPicClick()
            }
        } else if (itemType == typePicture) {
            //这里判断 如果图片被压缩了 则显示压缩过的图
            val compressPath = mList[position].compressPath
            // A null or empty compressPath falls back to the original path.
            val showPath = if (compressPath.isNullOrEmpty()) {
                mList[position].path
            } else {
                compressPath
            }
            holder.imgDelete.visibility = View.VISIBLE
            ImageUtils.showRoundedImage(
                context, showPath,
                5f, holder.mImg
            )
            holder.itemView.setOnClickListener {
                // The viewer receives the whole list and the tapped index, so it can page through
                // all selected images.
                ImageUtils.lookPic(context, position, mList)
            }
            holder.imgDelete.setOnClickListener {
                // Position is captured at bind time. notifyDataSetChanged rebinds every tile so
                // the listeners pick up the shifted positions after a removal.
                mList.removeAt(position)
                notifyDataSetChanged()
            }
        }

    }

    private var mOnAddPicClickListener: OnAddPicClickListener? = null

    fun setOnAddPicClickListener(onAddPicClickListener: OnAddPicClickListener) {
        mOnAddPicClickListener = onAddPicClickListener
    }

    interface OnAddPicClickListener {
        fun onAddPicClick()
    }

    /**
     * Holds the image and its delete badge from item_grid_img_suggestion, looked up once per view
     * rather than on every bind.
     */
    class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mImg: ImageView = view.findViewById(R.id.imgSrc)
        val imgDelete: ImageView = view.findViewById(R.id.imgDelete)
    }
}
