/*
 * A Glide transformation that rounds one corner (or all) of a bitmap with the given radius,
 * leaving a margin around the drawn area.
 */
package com.jaltelio.common_library.glide

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

import java.security.MessageDigest

/**
 * Equality, the hash and the disk cache key all come from radius, margin and cornerType, so Glide
 * treats two instances as the same transformation only when all three match.
 */
class RoundedCornersTransformation(
    private val radius: Int,
    private val margin: Int,
    private val cornerType: CornerType = CornerType.ALL
) : BitmapTransformation() {

    enum class CornerType { ALL, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    /**
     * The result keeps the source bitmap's own size and ignores outWidth and outHeight; only the
     * area inside the rounded path is painted.
     */
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val width = toTransform.width
        val height = toTransform.height
        val bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setHasAlpha(true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // With a CLAMP shader, each pixel of the path takes the source pixel at the same
        // coordinates, so the image is neither scaled nor shifted, and the margin crops the edges
        // instead of shrinking the picture.
        paint.shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val r = radius.toFloat()
        // Path.addRoundRect reads the radii as x,y pairs in the order top-left, top-right,
        // bottom-right, bottom-left, so corner c owns slots 2c and 2c+1; for example, TOP_RIGHT
        // gives c = 1 and sets radii[2] and radii[3].
        val radii = FloatArray(8)
        val corners = when (cornerType) {
            CornerType.ALL -> intArrayOf(0, 1, 2, 3)
            CornerType.TOP_LEFT -> intArrayOf(0)
            CornerType.TOP_RIGHT -> intArrayOf(1)
            CornerType.BOTTOM_RIGHT -> intArrayOf(2)
            CornerType.BOTTOM_LEFT -> intArrayOf(3)
        }
        for (c in corners) {
            radii[c * 2] = r
            radii[c * 2 + 1] = r
        }
        // For a 100x80 source with margin 10, the drawn rectangle runs from (10,10) to (90,70).
        val rect = RectF(margin.toFloat(), margin.toFloat(), (width - margin).toFloat(), (height - margin).toFloat())
        val path = Path()
        path.addRoundRect(rect, radii, Path.Direction.CW)
        Canvas(bitmap).drawPath(path, paint)
        return bitmap
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // CHARSET is the constant inherited from Glide's Key, so the same key string always gives
        // the same digest bytes.
        messageDigest.update(key().toByteArray(CHARSET))
    }

    private fun key() = "RoundedCornersTransformation(radius=$radius, margin=$margin, cornerType=${cornerType.name})"

    override fun equals(other: Any?): Boolean =
        other is RoundedCornersTransformation && other.radius == radius && other.margin == margin && other.cornerType == cornerType

    override fun hashCode(): Int = key().hashCode()
}
