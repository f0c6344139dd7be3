/*
 * Wraps PictureSelector to take a photo, pick images and preview a picked list, and wraps Glide to
 * load a URL into an ImageView. Every picker request is built fresh, with GlideEngine as its image
 * engine and compression on, and results arrive only through the OnResultCallbackListener passed
 * in. A LocalMedia list kept from one pick can be passed back to the activity gallery variants to
 * preselect it, or to lookPic to preview it.
 */
package com.jaltelio.common_library.utils

import android.content.Context
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.jaltelio.common_library.R
import com.jaltelio.common_library.glide.GlideEngine
import com.jaltelio.common_library.glide.RoundedCornersTransformation

/*
 * 图片工具类
*/
object ImageUtils {

    /*打开相机*/
    fun openCamera(fragment: Fragment, callback: OnResultCallbackListener<LocalMedia>) {
        // Goes straight to the camera for a still image, with no gallery screen, and the photo
        // comes back compressed as LocalMedia.
        PictureSelector
            .create(fragment)
            .openCamera(PictureMimeType.ofImage())
            .loadImageEngine(GlideEngine())
            .isCompress(true)
            .forResult(callback)
    }

    /**
     * Same request as the Fragment overload, launched from an activity.
     */
    fun openCamera(activity: AppCompatActivity, callback: OnResultCallbackListener<LocalMedia>) {
        PictureSelector
            .create(activity)
            .openCamera(PictureMimeType.ofImage())
            .loadImageEngine(GlideEngine())
            .isCompress(true)
            .forResult(callback)
    }


    /*打开相册*/
    fun openGallery(
        fragment: Fragment,
        isCamera: Boolean,
        callback: OnResultCallbackListener<LocalMedia>
    ) {
        // Up to 9 images. This overload takes no selectList, so every call starts with nothing
        // preselected.
        PictureSelector
            .create(fragment)
            .openGallery(PictureMimeType.ofImage())
            .selectionMode(PictureConfig.MULTIPLE) // 单选 or 多选
            .isCamera(isCamera) // 是否显示拍照按钮
            .minimumCompressSize(10) // 小于10kb的图片不压缩
            .isCompress(true) // 是否压缩
            .loadImageEngine(GlideEngine())
            .maxSelectNum(9)
            .forResult(callback)
    }

    /**
     * selectList is passed as selectionData, so items the caller already holds open as selected.
     */
    fun openGallery(
        activity: AppCompatActivity,
        isCamera: Boolean,
        selectList: MutableList<LocalMedia>,
        callback: OnResultCallbackListener<LocalMedia>
    ) {
        PictureSelector
            .create(activity)
            .openGallery(PictureMimeType.ofImage())
            .selectionMode(PictureConfig.MULTIPLE) // 单选 or 多选
            .minimumCompressSize(10) // 小于10kb的图片不压缩
            .isCamera(isCamera) // 是否显示拍照按钮
            .selectionData(selectList)
            .isCompress(true) // 是否压缩
            .loadImageEngine(GlideEngine())
            .maxSelectNum(9)
            .forResult(callback)
    }

    /**
     * Same as the activity openGallery, but capped at 5 images.
     */
    fun openGallery5(
        activity: AppCompatActivity,
        isCamera: Boolean,
        selectList: MutableList<LocalMedia>,
        callback: OnResultCallbackListener<LocalMedia>
    ) {
        PictureSelector
            .create(activity)
            .openGallery(PictureMimeType.ofImage())
            .selectionMode(PictureConfig.MULTIPLE) // 单选 or 多选
            .minimumCompressSize(10) // 小于10kb的图片不压缩
            .isCamera(isCamera) // 是否显示拍照按钮
            .selectionData(selectList)
            .isCompress(true) // 是否压缩
            .loadImageEngine(GlideEngine())
            .maxSelectNum(5)
            .forResult(callback)
    }

    /*圆角图片*/
    fun showRoundedImage(context: Context, url: String, radius: Float, view: ImageView) {
        // The radius goes through ScreenUtils.dpToPx, and its Int result is the one value used for
        // all four corners.
        val cornerRadius: Int = ScreenUtils.dpToPx(radius)
        // One transformation per corner with identical arguments. Only the CornerType differs.
        val topLeftTransformation = RoundedCornersTransformation(
            cornerRadius, 0,
            RoundedCornersTransformation.CornerType.TOP_LEFT
        )
        val bottomLeftTransformation = RoundedCornersTransformation(
            cornerRadius, 0,
            RoundedCornersTransformation.CornerType.BOTTOM_LEFT
        )
        val topRightTransformation = RoundedCornersTransformation(
            cornerRadius, 0,
            RoundedCornersTransformation.CornerType.TOP_RIGHT
        )
        val bottomRightTransformation = RoundedCornersTransformation(
            cornerRadius, 0,
            RoundedCornersTransformation.CornerType.BOTTOM_RIGHT
        )
        // Glide applies MultiTransformation parts in order, so CenterCrop runs first and the
        // corners are rounded on the cropped bitmap. If rounding ran first, the crop could cut the
        // rounded corners off.
        val multiTransformation = MultiTransformation(
            CenterCrop(),
            topLeftTransformation,
            bottomLeftTransformation,
            topRightTransformation,
            bottomRightTransformation
        )

        // Because a transformation is set, Glide adds no scaleType-based transform of its own, so
        // the view shows exactly this crop and rounding.
        Glide.with(context)
            .load(url)
            .apply(RequestOptions.bitmapTransform(multiTransformation))
            .into(view)
    }


    /*简单加载图片*/
    fun showImage(context: Context, url: String, view: ImageView) {
        // Plain center crop, with no rounding.
        Glide.with(context)
            .load(url)
            .centerCrop()
            .into(view)
    }

    /*查看图片*/
    fun lookPic(
        activity: AppCompatActivity,
        position: Int,
        selectList: MutableList<LocalMedia>
    ) {
        // Opens a full-screen preview of selectList starting at index position.
        PictureSelector.create(activity)
            .themeStyle(R.style.picture_default_style)
            .isNotPreviewDownload(true)
            .loadImageEngine(GlideEngine())
            .openExternalPreview(position, selectList)
    }

    fun lookPic(
        fragment: Fragment,
        position: Int,
        selectList: MutableList<LocalMedia>
    ) {
        PictureSelector.create(fragment)
            .themeStyle(R.style.picture_default_style)
            .isNotPreviewDownload(true)
            .loadImageEngine(GlideEngine())
            .openExternalPreview(position, selectList)
    }
}
