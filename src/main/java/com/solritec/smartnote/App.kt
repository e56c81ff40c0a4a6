/*
 * Sets up the process at start: storage and notepad managers, a runtime Bluetooth state receiver,
 * NoteService, the ink engine, the WeChat API and Bugly crash reporting, then fetches server
 * config. The companion holds the context, WeChat API and engine for the whole app.
 */
package com.solritec.smartnote

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import com.myscript.iink.Engine
import com.solritec.api.ServerManager
import com.solritec.smartnote.receiver.NoteReceiver
import com.solritec.smartnote.service.NoteService
import com.solritec.smartnote.util.RealmUtils
import com.tencent.bugly.Bugly
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class App : Application() {

  companion object {
    /**
     * All three are assigned only in onCreate; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appContext: Context
    lateinit var wxApi: IWXAPI
    lateinit var engine: Engine
    private val fonts by lazy { mapOf("sans-serif" to Typeface.SANS_SERIF, "serif" to Typeface.SERIF, "monospace" to Typeface.MONOSPACE) }

    /** The ink engine's font map (family name → typeface). */
    fun getTypefaceMap(): Map<String, Typeface> = fonts
  }

  override fun onCreate() {
    super.onCreate()
    appContext = this
    RealmUtils.init(this)
    NotepadManager.init(this)
    registerReceiver(NoteReceiver(), IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    startService(Intent(this, NoteService::class.java))
    engine = Engine.create()
    val wxAppId = getString(R.string.wx_app_id)
    wxApi = WXAPIFactory.createWXAPI(this, wxAppId, true)
    wxApi.registerApp(wxAppId)
    // Bugly's debug flag follows the build type.
    Bugly.init(this, getString(R.string.bugly_app_id), BuildConfig.DEBUG)
    ServerManager.fetchConfig()
  }
}
