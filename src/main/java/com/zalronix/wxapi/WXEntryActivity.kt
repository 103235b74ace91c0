/*
 * Hands each intent that starts this activity to WechatNativeModule.handleIntent and then finishes
 * at once, both on first creation and when a running instance gets a new intent.
 */
package com.zalronix.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import expo.modules.wechatnative.WechatNativeModule

// WeChat answers by starting this activity (payments: WXPayEntryActivity).
open class WXEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleWechatIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes getIntent return the latest answer.
        setIntent(intent)
        handleWechatIntent(intent)
    }

    private fun handleWechatIntent(intent: Intent) {
        WechatNativeModule.handleIntent(intent)
        finish()
    }
}
