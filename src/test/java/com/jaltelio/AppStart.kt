/*
 * The host's part for README's run command: starts the backend stand-in, launches the app as the
 * launcher does (MyApplication, then SplashActivity), follows it to the screen it lands on, prints
 * that screen's visible texts and writes its picture to target/start.png.
 */
package com.jaltelio

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.jaltelio.driver_client_new.ui.activity.SplashActivity

import java.io.FileOutputStream
import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Native graphics mode lets root.draw render real pixels into the bitmap that is saved below.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // Reading Fleet.server starts the backend and sets its system property before the splash
        // screen is created.
        println("backend stand-in at " + Fleet.server.url())
        // setup() drives the splash screen through create, start and resume, so its timers and
        // requests are already scheduled.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        Fleet.waitFor(15000) {
            // Each pass moves the main looper's clock on by one second, so delayed hand-overs in
            // the splash screen fire. The 15 s wall-clock limit bounds the loop.
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
            // nextStartedActivity consumes the started intent, so the loop stops on the first
            // hand-over and keeps it in next.
            next = shadowOf(splash).nextStartedActivity
            next != null
        }
        @Suppress("UNCHECKED_CAST")
        val target = Class.forName(next!!.component!!.className) as Class<AppCompatActivity>
        // The captured intent is passed on, so the target screen gets the same extras the splash
        // screen sent.
        val screen = Robolectric.buildActivity(target, next).setup().get()
        // One more second of looper time lets the landed screen's first replies arrive before its
        // texts are read and it is drawn.
        shadowOf(screen.mainLooper).idleFor(Duration.ofSeconds(1))
        println("landed on " + target.simpleName)
        val root = screen.window.decorView
        printTexts(root)
        // Each side is at least 1 because createBitmap rejects a zero width or height, which a
        // root with no layout would give.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target directory must already exist, because FileOutputStream does not create it and
        // throws otherwise.
        FileOutputStream("target/start.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: target/start.png")
    }

    private fun printTexts(view: View) {
        // isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
        // skipped.
        if (!view.isShown) return
        if (view is TextView) {
            // An empty field prints its hint instead, so input boxes still show what they ask for.
            val text = if (view.text.isNullOrEmpty()) view.hint else view.text
            if (!text.isNullOrEmpty()) println("  " + text)
        }
        // Children are visited depth-first in the tree's child order, so the printed texts follow
        // that order.
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
