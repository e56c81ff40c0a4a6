/*
 * Opens the works-sharing screen for the dialog's note only when the account is logged in and
 * needLogin is false, passing the note's file path, thumbnail, skin, times and converted text as
 * extras; otherwise it starts the login flow. dismiss is called in both cases.
 */
package com.solritec.smartnote.dialog

import android.app.Activity
import android.util.Log
import android.view.View
import com.solritec.javalibrary.activity.ShareWorksActivity
import com.solritec.smartnote.AccountManager
import com.solritec.smartnote.model.PaperSkin
import org.jetbrains.anko.startActivity

internal class ShareNoteWorksLauncher(
    private val dialog: ShareDialog,
    private val dismiss: () -> Unit
) {

    operator fun invoke(view: View?) {
        Log.i("windboat", "AccountManager.needLogin: ${AccountManager.needLogin}, AccountManager,isLogin: ${AccountManager.isLogin()}")
        if (AccountManager.isLogin() && !AccountManager.needLogin) {
            val activity = view?.context as Activity
            // The skin URL lookup indexes PaperSkin.values() by skinIndex, so an index outside the
            // enum's range throws here.
            activity.startActivity<ShareWorksActivity>(
                "ptsFileName" to dialog.notePaper.getFile(activity).absolutePath,
                "thumbFileName" to dialog.notePaper.thumbPath,
                "skinIndex" to dialog.notePaper.skinIndex,
                "skinUrl" to PaperSkin.values()[dialog.notePaper.skinIndex].imageUrl,
                "createTime" to dialog.notePaper.createTime,
                "convertedText" to dialog.notePaper.convertedText,
                "shareTime" to dialog.notePaper.modifyTime
            )
        } else {
            AccountManager.login()
        }
        dismiss()
    }
}
