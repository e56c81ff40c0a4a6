/*
 * Lists connection and memo-sync start/stop states as enum constants with no payload.
 */
package com.solritec.smartnote.event

enum class DeviceStateEvent {
    Connected,
    Disconnected,
    MemoSyncStart,
    MemoSyncStop
}
