/*
 * Holds one speech synthesizer shared across the app. init registers the speech utility and
 * creates the synthesizer with a fixed voice, rate, pitch, volume, cloud engine and PCM output
 * file. speak creates it on first use and then starts speaking the text, and stop halts playback.
 */
package com.jaltelio.driver_client_new.utils

import android.os.Environment
import android.util.Log
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.SpeechSynthesizer
import com.iflytek.cloud.SpeechUtility
import com.iflytek.cloud.msc.util.log.DebugLog
import com.jaltelio.MyApplication

object SpeechUtil {

    private var mSynthesizer: SpeechSynthesizer? = null
    /**
     * Only logs the init result code; nothing waits on it before speaking.
     */
    private val initListener = InitListener {
        code ->Log.d("init speech code:",code.toString())
    }

    fun init(){
        SpeechUtility.createUtility(MyApplication.instance,"appid=YOUR_APP_ID")
        DebugLog.setShowLog(true)
        mSynthesizer = SpeechSynthesizer.createSynthesizer(MyApplication.instance,initListener)
        mSynthesizer?.setParameter("params",null)
        mSynthesizer?.setParameter("voice_name","xiaoyan")
        mSynthesizer?.setParameter("speed","50")   //说话语速
        mSynthesizer?.setParameter("pitch","50")   //音调
        mSynthesizer?.setParameter("volume","80")  //音量
        mSynthesizer?.setParameter("engine_type","cloud") //设置为云端
        mSynthesizer?.setParameter("stream_type", "3");

        mSynthesizer?.setParameter("request_audio_focus", "false");
        //设置合成音频保存路径
        mSynthesizer?.setParameter("audio_format", "pcm");
        // Every synthesis writes its PCM audio to this one fixed path on external storage.
        mSynthesizer?.setParameter(
            "tts_audio_path",
            Environment.getExternalStorageDirectory().toString() + "/msc/tts.pcm"
        );

    }

    fun speak(msg:String?){
        // Both branches speak the text; the null branch runs init first, so the synthesizer is
        // built on demand.
        if (mSynthesizer ==null){
        init()
        // startSpeaking's return code is only logged, never checked.
        Log.d("speech code:", mSynthesizer?.startSpeaking(msg, null).toString())
        }else{
            Log.d("speech code:", mSynthesizer?.startSpeaking(msg, null).toString())
        }

    }
    fun stop(){
        mSynthesizer?.stopSpeaking()
    }

}
