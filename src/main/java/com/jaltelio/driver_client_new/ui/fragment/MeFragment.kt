/*
 * Drives the driver's profile screen. It wires every menu row to one click handler, which routes
 * each tap to an activity, a dialog or a network call. Account data is fetched again on every
 * resume and on each UpdateAccountStateEvent. Each response is first copied into the shared
 * DataServer fields, and only then used to redraw the plate text, status label, QR entry and shift
 * button. Many actions check DataServer.mVehicleId and show a bind-vehicle prompt when it is 0.
 * EventBus registration in onViewCreated is paired with unregistration in onDestroyView, where the
 * pending requests are disposed too, and the badge and alarm dot are updated from events on the
 * main thread.
 */
package com.jaltelio.driver_client_new.ui.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.king.app.updater.AppUpdater
import com.jaltelio.common_library.utils.AppUtils
import com.jaltelio.common_library.utils.CacheManager
import com.jaltelio.common_library.utils.DialogUtil
import com.jaltelio.common_library.utils.ViewUtil
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.base.view.BaseFragment
import com.jaltelio.driver_client_new.model.event.AccountRefreshSuccessEvent
import com.jaltelio.driver_client_new.model.event.AlarmMessageEvent
import com.jaltelio.driver_client_new.model.event.NeedUpdateUnReadMessageEvent
import com.jaltelio.driver_client_new.model.event.UpdateAccountStateEvent
import com.jaltelio.driver_client_new.model.response.InfoModel
import com.jaltelio.driver_client_new.ui.activity.AgreementActivity
import com.jaltelio.driver_client_new.ui.activity.AlarmActivity
import com.jaltelio.driver_client_new.ui.activity.CaptureActivity
import com.jaltelio.driver_client_new.ui.activity.DriverInfoActivity
import com.jaltelio.driver_client_new.ui.activity.MainActivity
import com.jaltelio.driver_client_new.ui.activity.MessageListActivity
import com.jaltelio.driver_client_new.ui.activity.PushSettingActivity
import com.jaltelio.driver_client_new.ui.activity.RepairRecordActivity
import com.jaltelio.driver_client_new.ui.activity.StopVehActivity
import com.jaltelio.driver_client_new.ui.activity.SuggestActivity
import com.jaltelio.driver_client_new.ui.activity.TaskRecordActivity
import com.jaltelio.driver_client_new.ui.activity.VehInfoActivity
import com.jaltelio.driver_client_new.utils.DataServer
import com.jaltelio.driver_client_new.utils.RetrofitManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

/**
 * Acts as its own View.OnClickListener, so one onClick serves every view set up in initView and
 * tells them apart by id.
 */
class MeFragment : BaseFragment(), View.OnClickListener {
    /**
     * Bound to the message button of each new view in initView.
     */
    private lateinit var msgBadgeView: Badge

    /**
     * Each assignment replaces the handle of the previous request of the same kind.
     */
    private var accountRequest: Disposable? = null
    private var vehInfoRequest: Disposable? = null
    private var changeStateRequest: Disposable? = null
    private var versionRequest: Disposable? = null

    private var mCodeUrl: String? = null

    /**
     * Only inflates the layout; listeners and initial values are set in onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_me, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registering here lets the @Subscribe methods below receive events. EventBus rejects a
        // subscriber class that has no @Subscribe methods.
        EventBus.getDefault().register(this)
        initView()
    }

    @SuppressLint("SetTextI18n")
    private fun initView() {
        // The name is taken from DataServer at view creation time.
        requireView().findViewById<TextView>(R.id.tv_name).text = DataServer.mUserName
        requireView().findViewById<TextView>(R.id.tv_name).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvStatus).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_plantNO).setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.flMsg).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.lay_transport_record).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.lay_push_setting).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.lay_alarm_record).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.lay_repair_record).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.lay_version_update).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.lay_clean_cache).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.lay_suggest).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.lay_agreement).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnChange).setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.flQRCode).setOnClickListener(this)
        // Version and cache size need a Context, so both labels are skipped while the fragment is
        // detached.
        if (context != null) {
            requireView().findViewById<TextView>(R.id.tv_version).text = "v " + AppUtils.getVersionName(context!!)
            requireView().findViewById<TextView>(R.id.tv_cache).text = CacheManager.getTotalCacheSize(context!!.applicationContext)
        }
        // The badge and alarm dot start from DataServer. Later changes arrive through the
        // onEventReceive overloads.
        msgBadgeView = QBadgeView(context).bindTarget(requireView().findViewById(R.id.flMsg) as View?)
        msgBadgeView.badgeNumber = DataServer.mUnReadMessageCount
        if (DataServer.mUnReadAlarmMessage) {
            requireView().findViewById<ImageView>(R.id.alarmView).visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View?) {
        // A tap that ViewUtil.isFastClick flags is dropped for every id, not only for navigation.
        if (ViewUtil.isFastClick()) {
            return
        }
        // A null view gives a null id, so no branch matches and nothing happens.
        when (v?.id) {
            R.id.flMsg -> {
                // A vehicle id of 0 stands for no bound vehicle here, so the prompt is shown
                // instead of the message list.
                if (DataServer.mVehicleId == 0) {
                    showTips()
                } else {
                    forward(MessageListActivity::class.java)
                }
            }
            R.id.lay_transport_record -> {
                forward(TaskRecordActivity::class.java)
            }
            R.id.lay_repair_record -> {
                if (DataServer.mVehicleId == 0) {
                    showTips()
                } else {
                    forward(RepairRecordActivity::class.java)
                }
            }
            R.id.lay_version_update -> {
                getAppVersion()
            }
            R.id.lay_clean_cache -> {
                // The dialog is shown only while attached. Confirming runs cleanCache with the
                // captured ctx, and cancelling does nothing.
                context?.let { ctx ->
                    DialogUtil.showNoTitleDialog(ctx,
                            "确定要清除缓存?", "确定", "取消",
                            {
                                cleanCache(ctx)
                            }, {
                            })
                }
            }
            R.id.lay_suggest -> forward(SuggestActivity::class.java)

            R.id.lay_alarm_record -> {
                if (DataServer.mVehicleId == 0) {
                    showTips()
                } else {
                    // Clears the unread flag and hides both this dot and the one in MainActivity
                    // before leaving. The cast throws ClassCastException if the host activity is
                    // anything else.
                    DataServer.mUnReadAlarmMessage = false
                    requireView().findViewById<ImageView>(R.id.alarmView).visibility = View.GONE
                    (activity as MainActivity).hideAlarmView()
                    forward(AlarmActivity::class.java)
                }
            }
            R.id.lay_push_setting -> forward(PushSettingActivity::class.java)

            R.id.lay_agreement -> forward(AgreementActivity::class.java)
            R.id.btnChange -> forward(CaptureActivity::class.java)
            R.id.tv_plantNO -> {
                if (DataServer.mVehicleId == 0) {
                    showTips()
                } else {
                    forward(VehInfoActivity::class.java)
                }
            }

            R.id.tv_name -> forward(DriverInfoActivity::class.java)

            // Shows DataServer.mVehicleQRCode, which is "" when the last response had no qrUrl. In
            // that case showAccountInfo has already hidden this entry.
            R.id.flQRCode -> {
                DialogUtil.showCodeDialog(context, DataServer.mVehicleQRCode) {

                }
            }
            R.id.tvStatus -> {
                if (DataServer.mVehicleId == 0) {
                    showTips()
                } else {
                    changeStates()
                }

            }
        }
    }

    /**
     * Branches on mVehicleState as of the last account refresh. State 0 offers to switch to 1
     * through doChangeStates with no remark. State 1 opens StopVehActivity instead of calling the
     * API. Any other value shows nothing.
     */
    private fun changeStates() {
        when (DataServer.mVehicleState) {
            0 -> {
                if (context != null) {
                    DialogUtil.showNoTitleDialog(context!!, "当前车辆为停运状态",
                            "切换为正常状态", "取消",
                            {
                                doChangeStates(null, 1)
                            }, {
                            })
                }
            }
            1 -> {
                if (context != null) {
                    DialogUtil.showNoTitleDialog(context!!, "当前车辆为正常运行状态",
                            "切换为停运状态", "取消",
                            {
                                forward(StopVehActivity::class.java)
                            }, {
                            })
                }
            }


        }
    }

    /**
     * Sends the new state with the current vehicle id. On code 1 it does not set the label itself
     * but refetches the account, so the status is redrawn from the server's value. Any other code
     * toasts the server message, and a network error tells the driver the request failed.
     */
    private fun doChangeStates(remark: String?, state: Int) {
        changeStateRequest = RetrofitManager.apiOrderHelper.changeDiverState(remark, state, DataServer.mVehicleId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it.code == 1) {
                        getAccountInfo()
                    } else {
                        toast(it.message)
                    }
                }, {
                    it.printStackTrace()
                    toast(DataServer.NETWORK_ERROR_MESSAGE)
                })
    }

    /**
     * The dialog's button opens CaptureActivity, the same screen btnChange opens.
     */
    private fun showTips() {
        if (context != null) {
            DialogUtil.showTipDialog(context!!, "请先绑定车辆", "我知道了", {
                forward(CaptureActivity::class.java)
            })
        }
    }

    /**
     * Compares the local version code with the server's. Example: local 12 and server 13 set
     * mNeedUpdate, store the URL and content, and show a dialog whose button starts AppUpdater
     * with the stored URL. Local 13 and server 13 toast and clear the flag. A response whose
     * success is false toasts its msg.
     */
    private fun getAppVersion() {

        versionRequest = RetrofitManager.apiHelper.getNetVersion()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it.success) {
                        if (AppUtils.getVersionCode(context) < it.data.version) {
                            DataServer.mNeedUpdate = true
                            DataServer.mUpdateUrl = it.data.apkUrl
                            DataServer.mUpdateContent = it.data.content
                            context?.let { ctx ->
                                DialogUtil.showUpdateDialog(ctx, it.data.content, "立即更新") {
                                    AppUpdater(ctx, DataServer.mUpdateUrl).start()
                                }
                            }
                        } else {
                            toast("已经是最新版本了!")
                            DataServer.mNeedUpdate = false
                        }
                    } else {
                        toast(it.msg)
                    }
                }, {
                    it.printStackTrace()
                }, {

                })
    }

    /**
     * Refetching on every resume redraws state that changed while another activity, such as
     * StopVehActivity, was in front.
     */
    override fun onResume() {
        super.onResume()
        getAccountInfo()
    }

    /**
     * Unregisters before super so no event reaches a fragment without a view, and a new view
     * registers again. Pending requests go with the view their replies would draw on.
     */
    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        accountRequest?.dispose()
        changeStateRequest?.dispose()
        versionRequest?.dispose()
        super.onDestroyView()
    }



    /**
     * Clears the cache, then recomputes the size so the label shows what is left. Both calls use
     * the application context.
     */
    internal fun cleanCache(context: Context) {
        CacheManager.clearAllCache(context.applicationContext)
        requireView().findViewById<TextView>(R.id.tv_cache).text = CacheManager.getTotalCacheSize(context.applicationContext)
    }

    /**
     * Any UpdateAccountStateEvent triggers the same refresh as onResume.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVehStateRefresh(event: UpdateAccountStateEvent) {
        getAccountInfo()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventReceive(message: NeedUpdateUnReadMessageEvent) {
        // The event's fields are not read. The count comes from DataServer, so a sender must
        // update mUnReadMessageCount before posting.
        msgBadgeView.badgeNumber = DataServer.mUnReadMessageCount
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventReceive(event: AlarmMessageEvent) {
        (activity as MainActivity).showAlarmView()
        // Shows the dot both here and in MainActivity. Tapping the alarm-record row reverses both.
        requireView().findViewById<ImageView>(R.id.alarmView).visibility = View.VISIBLE
    }

    /**
     * Success always goes to showAccountInfo. Failures are only printed, leaving DataServer and
     * the views as they were.
     */
    private fun getAccountInfo() {
        accountRequest = RetrofitManager.apiOrderHelper.getAccountInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showAccountInfo(it)
                }, {
                    it.printStackTrace()
                })
    }

    /**
     * Only code 1 updates anything. All DataServer fields are written before any view, so the
     * click handlers that check mVehicleId see the new values. Any other code leaves DataServer
     * untouched, hides the status label and replaces the plate text.
     */
    private fun showAccountInfo(model: InfoModel) {
        if (model.code == 1) {
            DataServer.mUserId = model.data.operId
            DataServer.mUserName = model.data.nickname
            DataServer.mUserPlantNo = model.data.plateNo
            DataServer.mUserPlantSelfNo = model.data.selfNo
            DataServer.mUserAccount = model.data.loginName
            DataServer.mUserPhone = model.data.phone
            DataServer.mUserIsIdPhoto = model.data.iSIdPhoto
            DataServer.mUserIsDriverLicense = model.data.isDriverLicense
            DataServer.mUserIsSeniority = model.data.isSeniority
            // Null coordinates are replaced by fixed default strings, and a null qrUrl is stored
            // as "".
            DataServer.mUserLat = model.data.gaoDeY ?: "34.7566100641"
            DataServer.mUserLon = model.data.gaoDeX ?: "113.64964385"
            DataServer.mUserEnterpriseId = model.data.enterpriseId
            DataServer.mVehicleId = model.data.vehicleId
            DataServer.mBindState = model.data.bindState
            DataServer.mVehicleState = model.data.vehicleState
            DataServer.mVehicleQRCode = model.data.qrUrl ?: ""
            requireView().findViewById<TextView>(R.id.tv_plantNO).text = model.data.getVehNo()
            if (model.data.qrUrl.isNullOrEmpty()) {
                requireView().findViewById<FrameLayout>(R.id.flQRCode).visibility = View.GONE
            } else {
                requireView().findViewById<FrameLayout>(R.id.flQRCode).visibility = View.VISIBLE
            }
            // Posted after DataServer is updated, so subscribers reading DataServer get the fresh
            // values.
            EventBus.getDefault().post(AccountRefreshSuccessEvent())
            // With no vehicle the status label is hidden; the shift button text below is chosen by
            // the same test.
            if (DataServer.mVehicleId == 0) {
                requireView().findViewById<TextView>(R.id.tvStatus).visibility = View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.tvStatus).visibility = View.VISIBLE
            }
            if (DataServer.mVehicleId == 0) {
                requireView().findViewById<TextView>(R.id.btnChange).text = "我要接班"
            } else {
                requireView().findViewById<TextView>(R.id.btnChange).text = "我要交班"
            }
            // State 0 gets a red background and state 1 a green one. Any other value leaves the
            // previous text and background in place.
            when (DataServer.mVehicleState) {
                0 -> {
                    requireView().findViewById<TextView>(R.id.tvStatus).text = "停运中"
                    requireView().findViewById<TextView>(R.id.tvStatus).setBackgroundResource(R.drawable.btn_red_5)
                }
                1 -> {
                    requireView().findViewById<TextView>(R.id.tvStatus).text = "正常"
                    requireView().findViewById<TextView>(R.id.tvStatus).setBackgroundResource(R.drawable.shape_green_5)
                }

            }
        } else {
            // mVehicleId keeps its earlier value here, so the gates in onClick still use it.
            requireView().findViewById<TextView>(R.id.tvStatus).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_plantNO).text = "未接班"
        }

    }
}
