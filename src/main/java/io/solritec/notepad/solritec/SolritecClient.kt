/*
 * Implements every NotepadClient member for a Solritec pad as a failure. connect logs a
 * NotepadError and sets the connection state to Disconnected. The Rx members return error sources
 * that emit the NotepadError to each subscriber. The remaining methods and the UUID properties
 * throw it at the call. Callers that subscribe get onError, while code that reads a service or
 * characteristic id or asks for a command gets an exception right away.
 */
package io.solritec.notepad.solritec

import android.content.Context
import android.util.Log
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.solritec.notepad.BatteryInfo
import io.solritec.notepad.Disconnected
import io.solritec.notepad.MemoData
import io.solritec.notepad.MemoInfo
import io.solritec.notepad.MemoSummary
import io.solritec.notepad.NotePenPointer
import io.solritec.notepad.NotepadClient
import io.solritec.notepad.NotepadCommand
import io.solritec.notepad.NotepadError
import io.solritec.notepad.NotepadMode
import io.solritec.notepad.NotepadScanResult
import io.solritec.notepad.VersionInfo
import java.io.File
import java.util.UUID

/**
 * The Solritec pad's protocol is not in this code: connecting fails at once (Disconnected, the
 * NotepadError logged), and every other member fails with that NotepadError.
 */
class SolritecClient(context: Context, scanResult: NotepadScanResult) : NotepadClient(context, scanResult) {
    /**
     * This is a getter, so each access builds a new NotepadError and every member below gets its
     * own instance.
     */
    private val error get() = NotepadError("The Solritec notepad protocol is not in this code")

    /**
     * authToken is ignored, and no connection attempt is made before the state is set.
     */
    override fun connect(authToken: ByteArray?) {
        Log.w("SolritecClient", "connect", error)
        connectionState = Disconnected()
    }

    /**
     * setMode and the members below that return plain values throw at the call itself, unlike the
     * Single, Completable and Observable members, which fail only on subscription.
     */
    override fun setMode(mode: NotepadMode) = throw error
    override fun getMemoSummary(): Single<MemoSummary> = Single.error(error)
    override fun getMemoInfo(): Single<MemoInfo> = Single.error(error)
    override fun syncMemo(): Single<MemoData> = Single.error(error)
    override fun deleteMemo(): Completable = Completable.error(error)
    override fun getVersionInfo(): Single<VersionInfo> = Single.error(error)
    override fun getDeviceName(): Single<String> = Single.error(error)
    override fun setDeviceName(name: String): Completable = Completable.error(error)
    override fun getDeviceDate(): Single<Long> = Single.error(error)
    override fun setDeviceDate(date: Long): Completable = Completable.error(error)
    override fun upgrade(upgradeFile: File): Observable<Int> = Observable.error(error)
    override fun batteryInfoCommand(): NotepadCommand<BatteryInfo> = throw error
    override fun parseRealtime(bytes: ByteArray): Array<NotePenPointer>? = throw error
    /**
     * Each of these getters throws when read, so any code that reads these ids fails at that
     * point.
     */
    override val SERV__FILESYNC: UUID get() = throw error
    override val CHAR__FILE_OUTPUT: UUID get() = throw error
    override val CHAR__FILE_INPUTs: Array<Pair<UUID, ByteArray>> get() = throw error
    override val SERV__REALTIME: UUID get() = throw error
    override val CHAR__REALTIME_INPUTs: Array<Pair<UUID, ByteArray>> get() = throw error
    override val SERV__COMMAND: UUID get() = throw error
    override val CHAR__COMMAND_RESPONSE: Pair<UUID, ByteArray> get() = throw error
    override val CHAR__COMMAND_REQUEST: UUID get() = throw error
}
