/*
 * The fragment version of the activity base, with the same toast, keyboard, dialer and navigation
 * shortcuts. Whatever needs an activity goes through the host activity, so these helpers expect
 * the fragment to be attached.
 */
package com.jaltelio.driver_client_new.base.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.jaltelio.MyApplication

abstract class BaseFragment : Fragment(){
    fun Any.toast(context: Context,duration: Int = Toast.LENGTH_SHORT): Toast{
        return Toast.makeText(context, this.toString(), duration).apply {
            show()
        }
    }

    /**
     * 描述：Toast  获取拓展函数的this  然后再把这个this传给Toast构造函数
     */
    fun toast(msg: CharSequence?, duration: Int = Toast.LENGTH_SHORT): Toast = msg.toString().toast(duration)

    fun Any.toast(duration: Int = Toast.LENGTH_SHORT): Toast{
        return Toast.makeText(MyApplication.instance, this.toString(), duration).apply {
            show()
        }
    }

    fun closeInputKeyboard(view: View){
        // This must run while the fragment is attached, because the non-null cast needs a host
        // activity to supply the service.
        val inputMethodManager: InputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun callPhone(phone: String?) {
        // An empty or null number launches nothing.
        if (phone.isNullOrEmpty()) {
            return
        }
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone}"))
        startActivity(intent)
    }

    fun forward(clazz : Class<*>){
        // The intent uses the fragment's context. The zero-animation override below is applied on
        // the host activity, since only an activity can set the transition.
        val intent = Intent(context, clazz)
        startActivity(intent)
        activity?.overridePendingTransition(0, 0)
    }
}
