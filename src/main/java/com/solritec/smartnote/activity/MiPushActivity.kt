/*
 * Handles notification clicks through the Umeng base activity by opening TabActivity and closing
 * itself at once. It also logs the body extra of each message it is given.
 */
package com.solritec.smartnote.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.umeng.message.UmengNotifyClickActivity
import org.jetbrains.anko.startActivity

class MiPushActivity : UmengNotifyClickActivity() {

    private val TAG = MiPushActivity::class.java.name

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity<TabActivity>()
        finish()
    }

    override fun onMessage(intent: Intent) {
        super.onMessage(intent)
        val body = intent.getStringExtra("body")
        Log.i(TAG, body)
    }
}
