/*
 * A singleton that holds the app's fixed server endpoints, user-facing messages and permission
 * request codes, together with the driver's session, vehicle, update, alert-switch and
 * unread-message state. Each piece of state is persisted as a preference through the SPUtils
 * delegate under its string key. The second delegate argument is the value returned when that key
 * has never been written. clearData wipes the whole preference store and then writes a chosen
 * subset of values back.
 */
package com.jaltelio.driver_client_new.utils

object DataServer {

    const val BASE_URL = "https://driver.transport.example"
    const val BASE_VIDEO_URL = "https://video-api.transport.example/"
    const val BASE_URL_ORDER = "https://orders.transport.example/"
    const val BASE_URL_LOGIN = "https://login.transport.example/"
    const val BASE_URL_AGREEMENT = "https://apk.transport.example/agreement/service.html"

    const val ERROR_MESSAGE = "业务操作失败，请联系管理员"
    const val NETWORK_ERROR_MESSAGE = "网络请求失败，请检查网络后重试"
    const val ORDER_MESSAGE = "您有一个新的运输任务"

    /**
     * The type of each default (String, Boolean or Int) fixes the property's type, so a stored
     * value must keep that type for a given key.
     */
    var mUserToken by SPUtils("USER_TOKEN", "")
    var mUserName by SPUtils("user_name", "")
    var mUserAccount by SPUtils("user_account", "")
    var mUserPlantNo by SPUtils("user_plant_no", "")
    var mUserPlantSelfNo by SPUtils("user_plant_self_no", "")
    var mUserIsIdPhoto by SPUtils("user_is_id_photo", false)
    var mUserIsDriverLicense by SPUtils("user_is_driver_license", false)
    var mUserIsSeniority by SPUtils("user_is_seniority", false)
    var mUserEnterpriseId by SPUtils("user_enterprise_id", 0)
    var mUserId by SPUtils("user_operation_id", 0)

    var mUserPhone by SPUtils("user_phone", "")

    /**
     * The coordinates are stored as strings, and these defaults are returned until a location has
     * been saved.
     */
    var mUserLat by SPUtils("company_lat", "34.7566100641")
    var mUserLon by SPUtils("company_lon", "113.64964385")

    var mVehicleId by SPUtils("vehicle_id", 0)
    var mVehicleState by SPUtils("vehicle_state", 0)
    var mVehicleQRCode by SPUtils("vehicle_qr_code", "")

    var mBindState by SPUtils("bind_state", 1)

    var mNeedUpdate by SPUtils("is_update", false)
    var mUpdateUrl by SPUtils("update_url", "")

    var mUpdateContent by SPUtils("update_content", "")

    var mSwitchSprinkling by SPUtils("switch_sprinkling", true)
    var mSwitchIllegalUnloading by SPUtils("switch_illegal_unloading", true)
    var mSwitchDeviate by SPUtils("switch_deviate", true)
    var mSwitchOverSpeed by SPUtils("switch_overSpeed", true)
    var mSwitchMessage by SPUtils("switch_message", true)
    var mSwitchAdas by SPUtils("switch_adas", true)

    var mUnReadMessageCount by SPUtils("un_read_message_count", 0)
    var mUnReadAlarmMessage by SPUtils("un_read_alarm_message", false)

    var currentIndex by SPUtils("current_index", 0)

    var mReadPrivacyAgreement by SPUtils("read_privacy_agreement", false)

    var mAgreePrivacyAgreement by SPUtils("agree_privacy_agreement", false)

    /**
     * These codes tell the results of permission requests apart, so they must stay distinct.
     */
    const val ACCESS_FINE_LOCATION_CODE = 1001

    const val ACCESS_CAMERA_CODE = 1002

    const val ACCESS_RECORD_AUDIO = 1003

    // Clears all preferences but keeps the account, the switches and the privacy agreement state
    fun clearData() {
        // The values to keep are copied into locals first, because the next step wipes every key
        // they are stored under.
        val mUserAccountTemp = mUserAccount

        val mSwitchSprinklingTemp = mSwitchSprinkling

        val mSwitchIllegalUnloadingTemp = mSwitchIllegalUnloading

        val mSwitchDeviateTemp = mSwitchDeviate

        val mSwitchOverSpeedTemp = mSwitchOverSpeed

        val mSwitchMessageTemp = mSwitchMessage

        val mSwitchAdasTemp = mSwitchAdas

        val mReadPrivacyAgreementTemp = mReadPrivacyAgreement

        val mAgreePrivacyAgreementTemp = mAgreePrivacyAgreement

        SPUtils.clearPreference()

        // Only the copied values are written back; all other properties fall back to their
        // declared defaults.
        mUserAccount = mUserAccountTemp

        mSwitchSprinkling = mSwitchSprinklingTemp

        mSwitchIllegalUnloading = mSwitchIllegalUnloadingTemp

        mSwitchDeviate = mSwitchDeviateTemp

        mSwitchOverSpeed = mSwitchOverSpeedTemp

        mSwitchMessage = mSwitchMessageTemp

        mSwitchAdas = mSwitchAdasTemp

        mReadPrivacyAgreement = mReadPrivacyAgreementTemp

        mAgreePrivacyAgreement = mAgreePrivacyAgreementTemp
    }
}
