/*
 * Holds a process-wide guard so the SDK is initialized at most once, on the first helper call
 * rather than at startup.
 */
package com.pelnolin.csy

import android.app.Application

import cn.jiguang.api.JCoreInterface
import cn.jiguang.verifysdk.api.JVerificationInterface

class MyApplication : Application() {

    companion object {
        private var isJVerifyInitialized = false

        /**
         * Repeated calls do nothing once the flag is set.
         */
        fun initJVerifyIfNeeded(application: Application) {
            if (!isJVerifyInitialized) {
                JVerificationInterface.setDebugMode(true)
                JVerificationInterface.init(application)
                isJVerifyInitialized = true
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        JCoreInterface.setDebugMode(true)
    }
}
