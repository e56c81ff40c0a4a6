package com.solritec.smartnote.util

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtil {
    /**
     * 0 when no network is connected, 1 on Wi-Fi, 2 on any other network.
     */
    fun getConnectivityStatus(context: Context): Int {
        val info = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        return if (info == null || !info.isConnected) 0 else if (info.type == ConnectivityManager.TYPE_WIFI) 1 else 2
    }
}
