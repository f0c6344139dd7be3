/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions2, runtime permissions as an RxJava 2
 * stream): request answers true at once when every permission is already granted
 * (ContextCompat.checkSelfPermission); otherwise it asks the system for the missing ones through
 * a headless fragment added to the caller's fragment and answers whether all were granted.
 */
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class RxPermissions(private val fragment: Fragment) {

    fun request(vararg permissions: String): Observable<Boolean> = Observable.defer {
        val context = fragment.requireContext()
        val missing = permissions.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) Observable.just(true) else requester().ask(missing.toTypedArray())
    }

    private fun requester(): PermissionRequestFragment {
        val manager = fragment.childFragmentManager
        (manager.findFragmentByTag(TAG) as? PermissionRequestFragment)?.let { return it }
        val requester = PermissionRequestFragment()
        manager.beginTransaction().add(requester, TAG).commitNow()
        return requester
    }

    private companion object {
        const val TAG = "com.tbruyelle.rxpermissions2.RxPermissions"
    }
}

/** Headless fragment that owns the system permission request and turns its result into a stream. */
class PermissionRequestFragment : Fragment() {
    private val pending = HashMap<Int, PublishSubject<Boolean>>()
    private var nextCode = 42

    internal fun ask(permissions: Array<String>): Observable<Boolean> {
        val code = nextCode++ and 0xff
        val subject = PublishSubject.create<Boolean>()
        pending[code] = subject
        @Suppress("DEPRECATION")
        requestPermissions(permissions, code)
        return subject
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val subject = pending.remove(requestCode) ?: return
        subject.onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        subject.onComplete()
    }
}
