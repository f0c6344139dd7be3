/*
 * Stand-in for iFlytek MSC's speech synthesis (SpeechUtility, SpeechSynthesizer,
 * SynthesizerListener, InitListener, SpeechError; a cloud text-to-speech service): no audio is
 * made. Speaking a text walks through it on the main looper at a pace set by the "speed"
 * parameter (4 characters a second at 50) and reports to the listener: buffer progress 100,
 * begin, progress after each character, paused / resumed, then completed with no error.
 * Host hooks: getParameter, spokenText (the text being or last spoken) and isSpeaking.
 */
package com.iflytek.cloud

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.iflytek.cloud.msc.util.log.DebugLog

fun interface InitListener {
    fun onInit(code: Int)
}

interface SynthesizerListener {
    fun onSpeakBegin()
    fun onBufferProgress(percent: Int, beginPos: Int, endPos: Int, info: String?)
    fun onSpeakPaused()
    fun onSpeakResumed()
    fun onSpeakProgress(percent: Int, beginPos: Int, endPos: Int)
    fun onCompleted(error: SpeechError?)
    fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?)
}

class SpeechError(val errorCode: Int, val errorDescription: String) : Exception(errorDescription)

class SpeechUtility private constructor(val params: String) {
    companion object {

        @JvmStatic
        fun createUtility(context: Context?, params: String?): SpeechUtility {
            DebugLog.d("createUtility $params")
            return SpeechUtility(params ?: "")
        }
    }
}

class SpeechSynthesizer private constructor() {
    private val handler = Handler(Looper.getMainLooper())
    private val parameters = HashMap<String, String>()
    private var listener: SynthesizerListener? = null
    private var position = 0
    var spokenText: String? = null
        private set
    var isPaused = false
        private set
    var isSpeaking = false
        private set

    private val step = object : Runnable {
        override fun run() {
            val text = spokenText ?: ""
            if (position < text.length) {
                position++
                listener?.onSpeakProgress(position * 100 / text.length, position - 1, position)
            }
            if (position >= text.length) {
                isSpeaking = false
                DebugLog.d("completed")
                listener?.onCompleted(null)
            } else {
                handler.postDelayed(this, charMillis())
            }
        }
    }

    fun setParameter(key: String, value: String?): Boolean {
        if (key == "params" && value == null) parameters.clear()
        else if (value == null) parameters.remove(key)
        else parameters[key] = value
        return true
    }

    fun getParameter(key: String): String? = parameters[key]

    fun startSpeaking(text: String?, listener: SynthesizerListener?): Int {
        handler.removeCallbacksAndMessages(null)
        spokenText = text ?: ""
        this.listener = listener
        position = 0
        isPaused = false
        isSpeaking = true
        DebugLog.d("startSpeaking ${parameters["voice_name"]}: $text")
        val length = spokenText!!.length
        handler.post {
            listener?.onBufferProgress(100, 0, length, null)
            listener?.onSpeakBegin()
            handler.postDelayed(step, if (length == 0) 0 else charMillis())
        }
        return 0
    }

    fun pauseSpeaking() {
        if (!isSpeaking || isPaused) return
        isPaused = true
        handler.removeCallbacks(step)
        listener?.onSpeakPaused()
    }

    fun resumeSpeaking() {
        if (!isSpeaking || !isPaused) return
        isPaused = false
        listener?.onSpeakResumed()
        handler.postDelayed(step, charMillis())
    }

    fun stopSpeaking() {
        handler.removeCallbacksAndMessages(null)
        isSpeaking = false
        isPaused = false
    }

    fun destroy(): Boolean {
        stopSpeaking()
        listener = null
        return true
    }

    private fun charMillis(): Long {
        val speed = parameters["speed"]?.toIntOrNull()?.coerceIn(1, 100) ?: 50
        return 250L * 50 / speed
    }

    companion object {
        @JvmStatic
        fun createSynthesizer(context: Context?, listener: InitListener?): SpeechSynthesizer {
            // This always returns a new synthesizer and reports init code 0, whether or not
            // SpeechUtility.createUtility was called first, and it ignores the context. The SDK
            // gives null when the utility has not been created.
            val synthesizer = SpeechSynthesizer()
            Handler(Looper.getMainLooper()).post { listener?.onInit(0) }
            return synthesizer
        }
    }
}
