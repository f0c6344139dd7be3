/*
 * A base activity with shared helpers for subclasses. Rx subscriptions passed to addDisposables
 * collect in one CompositeDisposable, and the loading dialogs are built lazily. onDestroy clears
 * them before calling super. It also offers toast, keyboard, animation-free navigation and dialer
 * shortcuts.
 */
package com.jaltelio.driver_client_new.base.view

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.jaltelio.MyApplication
import com.jaltelio.common_library.utils.DialogUtil

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class BaseActivity : AppCompatActivity() {
    private val mCompositeDisposable : CompositeDisposable by lazy {
        CompositeDisposable()
    }

    /**
     * A null disposable is ignored, so a nullable subscribe result can be passed straight in.
     */
    fun addDisposables(subscribe: Disposable?){
        subscribe?.let {
            mCompositeDisposable.add(it)
        }
    }

    fun setStatusColor(){
    }

    override fun onDestroy() {
        if(!mCompositeDisposable.isDisposed){
            // clear disposes every current member but leaves the container usable, unlike dispose.
            mCompositeDisposable.clear()
        }
        // A showing dialog is dismissed here because it is bound to this activity's window.
        if(loadingDialog.isShowing){
            loadingDialog.dismiss()
        }
        if(loadingTextDialog.isShowing){
            loadingTextDialog.dismiss()
        }
        super.onDestroy()
    }

    val loadingDialog : Dialog by lazy{
        DialogUtil.loadingDialog(this)
    }

    val loadingTextDialog : Dialog by lazy{
        DialogUtil.loadingTextDialog(this, "请求中...")
    }

    /**
     * 描述：Toast  获取拓展函数的this  然后再把这个this传给Toast构造函数
     */
    fun Any.toast(context: Context,duration: Int = Toast.LENGTH_SHORT): Toast{
        // Any receiver is shown through toString, so 42.toast(this) displays "42". The toast is
        // shown and also returned.
        return Toast.makeText(context, this.toString(), duration).apply {
            show()
        }
    }

    /**
     * 描述：Toast  获取拓展函数的this  然后再把这个this传给Toast构造函数
     */
    fun toast(msg: CharSequence?, duration: Int = Toast.LENGTH_SHORT): Toast = msg.toString().toast(duration)

    fun Any.toast(duration: Int = Toast.LENGTH_SHORT): Toast{
        // This version uses the application instance as the context, so callers need no context
        // argument.
        return Toast.makeText(MyApplication.instance, this.toString(), duration).apply {
            show()
        }
    }

    fun closeInputKeyboard(view: View){
        val inputMethodManager: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The flag 0 asks for no special hide behaviour. The view's token picks the window whose
        // keyboard is hidden.
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun forward(clazz : Class<*>){
        val intent = Intent(this, clazz)
        startActivity(intent)
        // Passing 0 for both animations starts the new activity with no enter or exit transition.
        overridePendingTransition(0, 0)
    }

    fun callPhone(phone: String?) {
        // A null or empty number returns without launching anything. ACTION_DIAL only opens the
        // dialer with the number filled in; it places no call.
        if (phone.isNullOrEmpty()) {
            return
        }
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone}"))
        startActivity(intent)
    }
}
