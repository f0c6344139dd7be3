/*
 * Job 26, feedback with pictures: a category, the text counter, pictures picked through
 * PictureSelector (its result handed in as the picker would) and uploaded, then the feedback sent
 * with their addresses; then removing a picture and picking again, empty text and a refused
 * permission. Waits read the screen's private transportDocumentUrl: nothing shows an upload's end.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.jaltelio.Fleet
import com.jaltelio.common_library.glide.GlideEngine
import com.jaltelio.common_library.utils.ViewUtil
import com.jaltelio.driver_client_new.R
import com.luck.picture.lib.PictureSelectorActivity
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.tools.DoubleUtils

import java.io.File

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Drives SuggestActivity with permissions granted in setUp. Each pick goes through the tapped add
 * tile, the check of PictureSelector's static config, and a result handed to its listener. A
 * result combines the pictures already selected with new files. Each file holds text derived from
 * its name, so sentPictures can map the stored uploads back to names. tap clears both double-tap
 * guards before each click, so taps made in quick succession all register.
 */
@RunWith(RobolectricTestRunner::class)
class SuggestTest {

    /**
     * These are the three permissions asked for; the last test denies them and compares them with
     * the request, in this order.
     */
    private val perms = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Before
    fun setUp() {
        Fleet.fresh()
        Fleet.signIn()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*perms)
    }

    /** A tap as the driver makes it, not within the double-tap guards' interval of an earlier one. */
    private fun tap(view: View) {
        for (guard in listOf(ViewUtil::class.java, DoubleUtils::class.java)) {
            // lastClickTime is a static field, set to 0 by reflection so that an earlier tap does
            // not make this one count as a double tap.
            guard.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)
        }
        view.performClick()
    }

    private fun SuggestActivity.tiles(): RecyclerView {
        val grid = findViewById<RecyclerView>(R.id.recyclerView)
        // Lays the grid out at 1080 by 1000 so its tiles exist as child views.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 1000)
        return grid
    }

    private fun picture(name: String) = LocalMedia().apply {
        val file = File(RuntimeEnvironment.getApplication().filesDir, name)
        file.writeBytes("picture $name".toByteArray())
        path = file.path
        realPath = file.path
    }

    /** Taps the add tile, checks the picker opened with the project's engine, and hands it the pick. */
    private fun SuggestActivity.pick(vararg names: String): List<LocalMedia> {
        val grid = tiles()
        tap(grid.getChildAt(grid.childCount - 1))
        assertEquals(PictureSelectorActivity::class.java.name, shadowOf(this).nextStartedActivity.component!!.className)
        assertTrue(PictureSelectionConfig.imageEngine is GlideEngine)
        // The pictures already selected are kept and handed back with the new ones, as the
        // picker's result carries the whole selection.
        val kept = PictureSelectionConfig.getInstance().selectionMedias.toList()
        val urls = SuggestActivity::class.java.getDeclaredField("transportDocumentUrl").apply { isAccessible = true }
        PictureSelectionConfig.listener.onResult(kept.plus(names.map { picture(it) }).toMutableList())
        // A new pick has no URLs until its own upload answers.
        Fleet.waitFor { urls.get(this) != null }
        return kept
    }

    /** The stored files named by the last feedback's imgUrl. */
    private fun sentPictures(): List<String> {
        val store = Fleet.server.store()
        // imgUrl lists addresses separated by commas. The part after "/files/" is the key into the
        // store's files, and the file's bytes decode to the text written by picture().
        return store.feedback.last()["imgUrl"].toString().split(",").map { String(store.files[it.substringAfterLast("/files/")]!!.data) }
    }

    @Test
    fun feedbackWithPicturesIsSent() {
        val suggest = Robolectric.buildActivity(SuggestActivity::class.java).setup().get()
        tap(suggest.findViewById(R.id.tvError))
        // Tapping tvError selects that category, which colors it with colorPrimary.
        assertEquals(ContextCompat.getColor(suggest, R.color.colorPrimary), suggest.findViewById<TextView>(R.id.tvError).currentTextColor)
        suggest.findViewById<EditText>(R.id.etContent).setText("扫码绑定后车辆不显示")
        // The content is 10 characters.
        assertEquals("10/500", suggest.findViewById<TextView>(R.id.tvSize).text.toString())

        suggest.pick("a.jpg", "b.jpg")
        // Two pictures and the add tile make three tiles.
        assertEquals(3, suggest.tiles().childCount)
        tap(suggest.findViewById(R.id.flSubmit))
        Fleet.waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        val sent = Fleet.server.store().feedback.last()
        // Choosing tvError sends type "2"; the second test sends without a category and gets "1".
        assertEquals(listOf("扫码绑定后车辆不显示", "2", "2"), listOf(sent["content"], sent["type"], sent["project"]))
        assertEquals(listOf("picture a.jpg", "picture b.jpg"), sentPictures())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(suggest.isFinishing)
    }

    @Test
    fun removedPictureIsLeftOutOfTheNextPickAndEmptyTextIsRefused() {
        val suggest = Robolectric.buildActivity(SuggestActivity::class.java).setup().get()
        suggest.pick("a.jpg", "b.jpg", "c.jpg")
        // Deletes the first picture, a.jpg.
        tap(suggest.tiles().getChildAt(0).findViewById(R.id.imgDelete))
        // Two pictures and the add tile make three tiles again.
        assertEquals(3, suggest.tiles().childCount)

        val kept = suggest.pick("d.jpg", "e.jpg", "f.jpg")
        assertEquals(listOf("b.jpg", "c.jpg"), kept.map { File(it.path).name })
        // Five pictures make five children, so the add tile is no longer among them.
        assertEquals(5, suggest.tiles().childCount)

        tap(suggest.findViewById(R.id.flSubmit))
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast())
        // Empty text is refused before anything is sent.
        assertTrue(Fleet.server.store().feedback.isEmpty())
        suggest.findViewById<EditText>(R.id.etContent).setText("希望增加夜间模式")
        tap(suggest.findViewById(R.id.flSubmit))
        Fleet.waitFor { Fleet.server.store().feedback.isNotEmpty() }
        assertEquals("1", Fleet.server.store().feedback.last()["type"])
        assertEquals(listOf("b.jpg", "c.jpg", "d.jpg", "e.jpg", "f.jpg").map { "picture $it" }, sentPictures())
    }

    @Test
    fun refusedPermissionOpensTheAppSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(*perms)
        val suggest = Robolectric.buildActivity(SuggestActivity::class.java).setup().get()
        // With no pictures, the first tile is the add tile.
        tap(suggest.tiles().getChildAt(0))
        assertArrayEquals(perms, shadowOf(suggest).lastRequestedPermission.requestedPermissions)
        // Answers the request with code 1002 and all three permissions denied, which must show the
        // failure toast and open this app's details page in settings.
        suggest.onRequestPermissionsResult(1002, perms, IntArray(3) { PackageManager.PERMISSION_DENIED })
        assertEquals("权限获取失败！", ShadowToast.getTextOfLatestToast())
        val settings = shadowOf(suggest).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + suggest.packageName, settings.dataString)
    }
}
