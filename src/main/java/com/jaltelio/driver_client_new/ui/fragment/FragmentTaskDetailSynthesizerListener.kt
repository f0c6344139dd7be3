/*
 * Implements every SynthesizerListener callback as an empty body, so speech synthesis runs without
 * reacting to events, progress, pausing, resuming or completion errors. Its internal constructor
 * keeps creation within this module.
 */
package com.jaltelio.driver_client_new.ui.fragment

import android.os.Bundle
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SynthesizerListener

class FragmentTaskDetailSynthesizerListener internal constructor() : SynthesizerListener {
    override fun onEvent(p0: Int, p1: Int, p2: Int, p3: Bundle?) {
    }

    override fun onSpeakResumed() {
    }

    override fun onSpeakBegin() {
    }

    override fun onSpeakProgress(p0: Int, p1: Int, p2: Int) {
    }

    override fun onCompleted(p0: SpeechError?) {
    }

    override fun onSpeakPaused() {
    }

    override fun onBufferProgress(p0: Int, p1: Int, p2: Int, p3: String?) {
    }
}
