/*
 * Subclasses JCommonService unchanged, giving the app its own JPush service class.
 */
package com.jaltelio.driver_client_new.push

import cn.jpush.android.service.JCommonService

class PushService : JCommonService()
