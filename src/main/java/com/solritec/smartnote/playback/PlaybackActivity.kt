/*
 * Opens the note file named by the FILE_PATH extra in a short-lived iink editor and exports its
 * content as JIIX on a worker thread. That export is parsed into pointer events, which are handed
 * to the inflated VideoView for playback. The package, renderer and editor are created in
 * createEditor and live only until the export finishes. The VideoView is closed when the activity
 * is destroyed.
 */
package com.solritec.smartnote.playback

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import com.myscript.iink.ContentPackage
import com.myscript.iink.Editor
import com.myscript.iink.Renderer
import com.myscript.iink.MimeType
import com.solritec.smartnote.App
import com.solritec.smartnote.NotepadManager
import com.solritec.smartnote.R
import com.solritec.smartnote.iink.configStyle
import com.solritec.smartnote.util.ScaleUtils
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.sdk25.coroutines.onClick
import java.io.File

class PlaybackActivity : AppCompatActivity() {
    lateinit var mFile: File
    lateinit var mEditor: Editor
    lateinit var mRenderer: Renderer
    lateinit var mContentPackage: ContentPackage
    lateinit var mVideoView: VideoView

    companion object {
        const val FILE_PATH = "file_path"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is inflated with a null parent and then attached to the activity through
        // Anko's addView, using an Anko-wrapped context.
        val inflater = AnkoInternals.wrapContextIfNeeded(this, 0)
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mVideoView = inflater.inflate(R.layout.playview_layout, null) as VideoView
        AnkoInternals.addView(this, mVideoView)
        mVideoView.findViewById<View>(R.id.back).onClick {
            finish()
        }
        createEditor()
        // Parse the recorded strokes off the UI thread, then hand them to the player
        Thread(Runnable {
            // The export has to run before the closes below, because it reads the content from the
            // editor's current part.
            val pointerStr = mEditor.export_(null, MimeType.JIIX)
            // The editor, its renderer and the package serve only this export.
            mEditor.part.close()
            mContentPackage.close()
            mEditor.close()
            mRenderer.close()
            // Parsing works only on the exported string, so it can safely follow the closing of
            // every iink object.
            val pointers = PointersParserUtil.parse(pointerStr).toTypedArray()
            // setData touches the view, so the call is posted back to the UI thread.
            runOnUiThread {
                mVideoView.setData(pointers)
            }
        }).start()
    }

    private fun createEditor() {
        // The path comes from the FILE_PATH extra that launched this activity.
        var filePath = intent.getStringExtra(FILE_PATH)
        mFile = File(filePath)
        mContentPackage = App.engine.openPackage(mFile)
        mRenderer = App.engine.createRenderer(NotepadManager.widthDpi, NotepadManager.heightDpi, null)
        mRenderer.setViewScale(ScaleUtils.pixelScale)
        mEditor = App.engine.createEditor(mRenderer).configStyle()
        // Only the package's first part is attached, so the export and the playback cover part 0
        // alone.
        mEditor.setPart(mContentPackage.getPart(0))
    }

    override fun onDestroy() {
        super.onDestroy()
        mVideoView.close()
    }

}
