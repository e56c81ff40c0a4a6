/*
 * Shows a bundled help page in a web view beneath a toolbar. The toolbar is installed as the
 * action bar, and its back arrow behaves like the system back key.
 */
package com.solritec.smartnote.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.webkit.WebView
import com.solritec.smartnote.R

class NoteIntroductionActivity : AppCompatActivity() {

    private lateinit var toolBar: Toolbar
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note_introduction)
        toolBar = findViewById(R.id.toolbar)
        webView = findViewById(R.id.web_view)

        setSupportActionBar(toolBar)
        toolBar.run {
            setNavigationIcon(R.drawable.arrow_left_dark)
            setNavigationOnClickListener {
                onBackPressed()
            }
        }

        webView.loadUrl("file:///android_asset/note_help.html")
    }
}
