/*
 * Collects a feedback message, an optional set of picked images and one of three category codes,
 * then posts them to the feedback API. Tapping the adapter's add-picture cell requests camera and
 * storage permissions under code 1002. Once they are granted, the gallery opens and ResultCallback
 * replaces the adapter's list, uploads every picked file as one multipart form and keeps the
 * joined URLs the server returns in transportDocumentUrl. submit sends the text, those URLs and
 * the current type together, so images only count if their upload has finished first. The picker's
 * cache directory is cleared on create, before submitting and on destroy.
 */
package com.jaltelio.driver_client_new.ui.activity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.luck.picture.lib.tools.PictureFileUtils
import com.jaltelio.common_library.interfaces.MyTextWatcher
import com.jaltelio.common_library.utils.DialogUtil
import com.jaltelio.common_library.utils.ImageUtils
import com.jaltelio.common_library.utils.StringUtils
import com.jaltelio.common_library.utils.ViewUtil
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseActivity
import com.jaltelio.driver_client_new.model.response.ResultModel
import com.jaltelio.driver_client_new.model.response.UploadImageModel
import com.jaltelio.driver_client_new.ui.adapter.SuggestionImageAdapter
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlinx.android.synthetic.main.activity_suggest.*
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import pub.devrel.easypermissions.EasyPermissions

class SuggestActivity : BaseActivity(), EasyPermissions.PermissionCallbacks, View.OnClickListener {


    /**
     * Holds the running image upload so onDestroy can dispose it; each new pick overwrites it with
     * the latest upload.
     */
    internal var uploadRequest: Disposable? = null


    internal val adapter: SuggestionImageAdapter by lazy { SuggestionImageAdapter(this) }

    /**
     * Joined URL string from the last finished upload; null until one returns, and submit sends it
     * as it stands.
     */
    private var transportDocumentUrl:String? =null
    /**
     * Category code sent with the feedback: tvSuggest sets 1, tvError 2 and tvHelp 3, and it
     * starts at 1.
     */
    private var type:String ="1"

    /**
     * Keeps the counter in the form count/500, so 37 typed characters show 37/500.
     */
    private val watcher = object :MyTextWatcher{
        override fun afterTextChanged(s: Editable?) {
            val length = s?.length
            tvSize.text = "$length/500"
        }
    }
    private val onAddPicClickListener= object :SuggestionImageAdapter.OnAddPicClickListener{
        override fun onAddPicClick() {
            askPermissionOfCamera()
        }
    }

    private val resultCallback= ResultCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_suggest)
        initDefaultShowView()
    }

    private fun initDefaultShowView() {
        PictureFileUtils.deleteAllCacheDirFile(this)
        flSubmit.setOnClickListener(this)
        tv_back.setOnClickListener(this)
        tvSuggest.setOnClickListener(this)
        tvError.setOnClickListener(this)
        tvHelp.setOnClickListener(this)
        etContent.addTextChangedListener(watcher)
        recyclerView.adapter = adapter
        adapter.setOnAddPicClickListener(onAddPicClickListener)
    }

    override fun onClick(v: View?) {
        // Returns early when ViewUtil.isFastClick reports a repeated tap, which applies to every
        // button below, including submit.
        if (ViewUtil.isFastClick()) return
        when (v?.id) {
            R.id.tv_back -> onBackPressed()
            R.id.flSubmit -> {
                PictureFileUtils.deleteAllCacheDirFile(this)
                submit()
            }
            R.id.tvSuggest -> {
                type ="1"
                // setDefault greys all three tags first, so only the tapped one ends up
                // highlighted.
                setDefault()
                tvSuggest.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                tvSuggest.setBackgroundResource(R.drawable.tag_blue)
            }
            R.id.tvError -> {
                type="2"
                setDefault()
                tvError.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                tvError.setBackgroundResource(R.drawable.tag_blue)
            }
            R.id.tvHelp -> {
                type="3"
                setDefault()
                tvHelp.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                tvHelp.setBackgroundResource(R.drawable.tag_blue)
            }
        }
    }

    private fun submit() {
        // An empty message stops here with a toast and sends no request.
        if (etContent.text.toString().isEmpty()) {
            toast("请输入反馈内容")
            return
        }
        // Runs on the io scheduler and delivers to the main thread so showResult can open a
        // dialog; a failed call is only printed.
        RetrofitManager.apiOrderHelper.feedback(etContent.text.toString(),transportDocumentUrl,
            type = type).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                showResult(it)
            },{
                it.printStackTrace()
            })
        Log.d("TAG", "content->" + etContent.length()+"+\n\r,imgUrl-->"+ transportDocumentUrl+"+\n\rtype-->"+type)
    }

    private fun showResult(it: ResultModel) {
        // Code 1 counts as success and closes the screen once the dialog is confirmed; any other
        // code shows the server's message.
        if (it.code ==1){
            DialogUtil.showTipDialog(this,"提交成功!","我知道了"){
                finish()
            }
        } else {
            toast(it.message)
        }
    }

    private fun askPermissionOfCamera() {
        // Request code 1002 is the only one the two permission callbacks below act on.
        EasyPermissions.requestPermissions(this, "请允许获取相册和拍照权限", DataServer.ACCESS_CAMERA_CODE, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        when (requestCode) {
            DataServer.ACCESS_CAMERA_CODE-> {
                toast("权限获取失败！")
                // Opens this app's system settings page so the permissions can be granted there.
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = Uri.fromParts("package", packageName, null)
                startActivity(intent)
            }
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        when (requestCode) {
            DataServer.ACCESS_CAMERA_CODE->{
                // Passes the adapter's current list along with resultCallback, which receives the
                // picked items.
                ImageUtils.openGallery5(this,true,adapter.getList().toMutableList(),resultCallback)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the system result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }



    internal inner class ResultCallback : OnResultCallbackListener<LocalMedia> {
        override fun onCancel() {

        }

        override fun onResult(result: MutableList<LocalMedia>?) {
            // A cancelled or empty pick leaves the list and the stored URLs untouched.
            if (result == null || result.isEmpty()) return

            // The new pick replaces the whole list, and the upload below covers every item in it,
            // so the server's answer stands for the full set.
            adapter.setList(result)
            adapter.notifyDataSetChanged()
            val builder = MultipartBody.Builder()
            builder.setType(MultipartBody.FORM)
            result.forEach {

                // Prefers the compressed file when its path is set, otherwise falls back to the
                // real path.
                val path = if (it.compressPath.isNullOrEmpty())
                    it.realPath
                else
                    it.compressPath
                val file = File(path)

                val requestBody = RequestBody.create("image/*".toMediaTypeOrNull(), file)
                // Each file goes in its own part, all under the same field name files.
                builder.addFormDataPart("files", file.name, requestBody)

            }

            val body = builder.build()

            // The last pick's upload and its URLs give way to this pick's, so only URLs of the
            // pictures shown are sent; a failed upload leaves none and says so.
            uploadRequest?.dispose()
            transportDocumentUrl = null
            uploadRequest = RetrofitManager.apiLoginHelper.upLoadFile(body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                showImageUrl(it)
            }, {
                it.printStackTrace()
                toast("图片上传失败")
            })


        }

    }

    internal fun showImageUrl(model: UploadImageModel) {
        // Joins the returned URL list into one string through StringUtils, replacing any earlier
        // value rather than adding to it.
        transportDocumentUrl= StringUtils.listToString(model.data)
    }

    private fun setDefault() {
        // Resets all three tags to grey text and a grey background before one is highlighted
        // again.
        tvSuggest.setTextColor(ContextCompat.getColor(this, R.color.black3))
        tvError.setTextColor(ContextCompat.getColor(this, R.color.black3))
        tvHelp.setTextColor(ContextCompat.getColor(this, R.color.black3))
        tvSuggest.setBackgroundResource(R.drawable.tag_grey)
        tvError.setBackgroundResource(R.drawable.tag_grey)
        tvHelp.setBackgroundResource(R.drawable.tag_grey)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes only the upload; the ?. call skips it when no pick has started one.
        uploadRequest?.dispose()
        PictureFileUtils.deleteAllCacheDirFile(this)
    }

}
