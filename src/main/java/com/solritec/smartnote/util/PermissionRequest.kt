/*
 * Pairs each runtime permission the app asks for with its own request code and the rationale text
 * shown when that permission is requested.
 */
package com.solritec.smartnote.util

import android.Manifest

enum class PermissionRequest(val requestCode: Int, val rational: String, val permission: String) {
    BLUETOOTH_ADMIN(0, "我们需要蓝牙管理权限来打开蓝牙", Manifest.permission.BLUETOOTH_ADMIN),
    ACCESS_FINE_LOCATION(1, "我们需要位置权限来扫描蓝牙", Manifest.permission.ACCESS_FINE_LOCATION),
    WRITE_EXTERNAL_STORAGE(2, "我们需要存储权限来保存文件", Manifest.permission.WRITE_EXTERNAL_STORAGE),
    READ_PHONE_STATE(3, "我们需要手机信息来收集APP日志", Manifest.permission.READ_PHONE_STATE)
}
