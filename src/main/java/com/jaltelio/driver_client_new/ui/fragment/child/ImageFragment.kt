/*
 * Shows one image from the "url" argument with Glide and lets the user save it to storage. Tapping
 * the download frame either downloads at once or first asks for storage permissions through
 * RxPermissions, and a grant sets a flag so later taps skip the request. Download callbacks are
 * posted to the UI thread, where a horizontal progress dialog is created on first use, updated,
 * and dismissed on success or failure, or with the view. Tapping the image asks the hosting
 * AlarmDetailActivity to open a larger view at the index taken from the "position" argument.
 */
package com.jaltelio.driver_client_new.ui.fragment.child

import android.Manifest
import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.jaltelio.common_library.utils.DownloadUtil
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseFragment
import com.jaltelio.driver_client_new.ui.activity.AlarmDetailActivity
import com.tbruyelle.rxpermissions2.RxPermissions

class ImageFragment : BaseFragment() {
    /**
     * Becomes true only after a successful permission request, so later download taps skip asking
     * again.
     */
    private var hasPermission: Boolean = false
    private var url: String? = null
    /**
     * Kept as text and parsed to an Int only when the image is tapped.
     */
    private var position: String? = null
    var progressDialog: ProgressDialog? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_image, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            url = it.getString("url")
        }
        arguments?.let {
            position = it.getString("position")
        }
        Log.d("url--->", url.toString())
        Log.d("position--->", position.toString())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // view!! holds here because onViewCreated runs after onCreateView has returned the
        // inflated layout.
        Glide.with(this).load(url).into(this.view!!.findViewById<ImageView>(R.id.imgView))
        this.view!!.findViewById<FrameLayout>(R.id.flDownLoad).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (hasPermission) {
                    download(url)
                } else {
                    requestPermission()
                }
            }
        })
        // The cast requires AlarmDetailActivity as the host, and a missing position falls back to
        // index 0.
        this.view!!.findViewById<ImageView>(R.id.imgView).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                (activity as AlarmDetailActivity).findBigImage((position ?: "0").toInt())
            }

        })
    }

    override fun onDestroyView() {
        // A download still running has no activity left to close its dialog, so it goes here.
        progressDialog?.dismiss()
        super.onDestroyView()
    }

    /**
     * Lazy, so RxPermissions is built from this fragment on first use rather than at construction.
     */
    private val mRxPermissions: RxPermissions by lazy {
        RxPermissions(this)
    }

    /**
     *  Requests storage permissions and starts the download once they are granted.
     */
    private fun requestPermission() {
        // The subscriber gets true only when both permissions are granted; on refusal nothing
        // happens and hasPermission stays false.
        mRxPermissions.request(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
            .subscribe { aBoolean ->
                if (aBoolean) {
                    hasPermission = true

                    download(url)
                }
            }
    }

    private fun download(url: String?) {
        // A null or empty URL returns silently, with no dialog and no toast.
        if (url.isNullOrEmpty()) {
            return
        }
        // Each callback posts its UI work through runOnUiThread, and when the fragment has no
        // activity that work is skipped.
        DownloadUtil.downLoad(
            context,
            1,
            url,
            object : DownloadUtil.OnDownloadListener {
                override fun onDownloadSuccess() {
                    activity?.runOnUiThread {
                        progressDialog?.dismiss()
                        toast("下载成功")
                    }
                }

                override fun onDownloading(progress: Long, total: Long) {
                    activity?.runOnUiThread {
                        showProgress(progress, total)
                    }
                }

                override fun onDownloadFailed() {
                    activity?.runOnUiThread {
                        progressDialog?.dismiss()
                        toast("下载失败")
                    }
                }
            })
    }

    /**
     * The first call creates and shows the dialog and fixes max from that call's total; later
     * calls only reshow it and move the bar. For example, progress 512 of total 2048 gives max
     * 2048 and progress 512, both converted with toInt.
     */
    fun showProgress(progress: Long, total: Long) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog?.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog?.setMessage("当前下载进度:")
            progressDialog?.setCancelable(false)
            progressDialog?.show()

            progressDialog?.max = total.toInt()
            progressDialog?.progress = progress.toInt()
        } else {
            progressDialog?.show()
            progressDialog?.progress = progress.toInt()
        }

    }
}
