/*
 * Lets the user edit the labels attached to one note (a Realm Paper found by its createTime) using
 * two tag flow layouts. The top layout holds the note's chosen label names plus one trailing
 * placeholder entry that is drawn as an input field. The bottom layout lists every stored label
 * and marks those currently chosen. Both layouts read from shared name lists that each handler
 * edits before refreshing the views. editMode follows whether the selection differs from the
 * original one, and only on completion is the change written to Realm in a single transaction.
 */
package com.solritec.smartnote.activity

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.solritec.smartnote.R
import com.solritec.smartnote.model.Label
import com.solritec.smartnote.model.Paper
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout

import io.realm.Realm
import io.realm.RealmResults

import java.util.Timer
import java.util.TimerTask

import kotlin.properties.Delegates

import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.textColor

/**
 * Realm, paper and labels come from onCreate and stay valid only until onDestroy closes the Realm
 * instance.
 */
class LabelEditActivity : AppCompatActivity() {
    private lateinit var realm: Realm
    private lateinit var topFlowLayout: TagFlowLayout
    private lateinit var bottomFlowLayout: TagFlowLayout
    private lateinit var paper: Paper
    private lateinit var labels: RealmResults<Label>
    private lateinit var topFlowAdapter: TopFlowAdapter
    private lateinit var bottomFlowAdapter: BottomLabelAdapter

    /**
     * Chosen names shown on top; the last element is always the placeholder entry, which several
     * methods remove and re-add around their work.
     */
    private val topLabelNames: MutableList<String> = mutableListOf()
    private val bottomLabelNames: MutableList<String> = mutableListOf()
    /**
     * Snapshot of the note's labels at open time, used to work out what to add and what to unlink
     * on save.
     */
    private val oldLabels: MutableList<String> = mutableListOf()
    private var paperKey = 0L
    /**
     * Setting editMode also turns the complete button on or off.
     */
    private var editMode: Boolean by Delegates.observable(false, { _, _, new -> completeBtn.isEnabled = new })
    private lateinit var completeBtn: Button
    private lateinit var editText: EditText

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_label_edit)
        // findFirst()!! in initData throws if no Paper has this createTime, including the default
        // 0 when the extra is missing.
        paperKey = intent.getLongExtra("createTime",0L)
        realm = Realm.getDefaultInstance()
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.navigationIcon = getDrawable(R.drawable.arrow_left_dark)
        setSupportActionBar(toolbar)
        topFlowLayout = findViewById(R.id.top_flow_layout)
        bottomFlowLayout = findViewById(R.id.bottom_flow_layout)
        completeBtn = findViewById(R.id.btn_complete_button)
        toolbar.setNavigationOnClickListener { hide();finish() }
        // initData has to run before initTopFlowLayout, so the placeholder lands after the note's
        // labels and ends up last.
        initData()
        initTopFlowLayout()
        initBottomFlowLayout()
        initListener()
        showSoftKeyboard()
    }

    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }

    private fun initListener() {
        completeBtn.setOnClickListener({
            // Drops the placeholder, then saves any pending text in the input as one more label,
            // e.g. top [work, +] with "home" typed becomes [work, home]. The placeholder is not
            // put back because the screen then closes.
            if(editMode){
                topLabelNames.removeAt(topLabelNames.size-1)
                val editable = editText.text
                if(!TextUtils.isEmpty(editable)){
                    topLabelNames.add(editable.toString())
                }
                writeLabelToDb()
                hide()
                finish()
            }else{
                hide()
                finish()
            }
        })
    }

    private fun writeLabelToDb() {

        realm.beginTransaction()
        // An empty list means every label was removed, so each old label is unlinked from the
        // paper.
        if(topLabelNames.isEmpty()){
            for (tag in oldLabels){
                val label = realm.where(Label::class.java).equalTo("title", tag).findFirst()!!
                paper.labels!!.remove(label)
                // A label is deleted once its papers collection is empty, so no label is left
                // attached to no note.
                if(label.papers!!.isEmpty()){
                    label.deleteFromRealm()
                }
            }
        }else{
            for (name in topLabelNames){
                // Labels are looked up by title, and createObject uses the name as the primary
                // key, so each name maps to one Label row.
                var label = realm.where(Label::class.java).equalTo("title", name).findFirst()
                if (label == null) {
                    label = realm.createObject(Label::class.java,name)
                }
                if(!oldLabels.contains(name)){
                    if(!label!!.papers!!.contains(paper)){
                        paper.labels!!.add(label)
                    }
                }
            }

            // Old labels missing from the new list are unlinked, and deleted when no paper is left
            // using them.
            for(tag in oldLabels) {
                val label = realm.where(Label::class.java).equalTo("title", tag).findFirst()!!
                if(!topLabelNames.contains(tag)){
                    paper.labels!!.remove(label)
                    if(label.papers!!.isEmpty()){
                        label.deleteFromRealm()
                    }
                }
            }
        }
        realm.commitTransaction()
    }

    private fun addTopLabel(str:String){
        // Inserts before the placeholder to keep it last, e.g. [a, +] plus "b" gives [a, b, +].
        topLabelNames.add(topLabelNames.size-1,str)
        topFlowAdapter.notifyDataChanged()
        editMode = isDiffTables(oldLabels,topLabelNames)
    }

    private fun initData() {
        paper = realm.where(Paper::class.java).equalTo("createTime", paperKey).findFirst()!!
        val paperLabels = paper.labels!!
        for(label in paperLabels){
            oldLabels.add(label.title)
            topLabelNames.add(label.title)
        }
        labels = realm.where(Label::class.java).findAll()
        for(label in labels){
            bottomLabelNames.add(label.title)
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun initBottomFlowLayout() {
        bottomFlowAdapter = BottomLabelAdapter(bottomLabelNames)
        bottomFlowLayout.setAdapter(bottomFlowAdapter)
        // Preselects the bottom tags for the note's current labels by their index in the full
        // label list.
        val set = HashSet<Int>()
        for(name in oldLabels){
            set.add(bottomLabelNames.indexOf(name))
        }
        bottomFlowAdapter.setSelectedList(set)
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun initTopFlowLayout() {
        topLabelNames.add(getString(R.string.add_tabel))
        topFlowAdapter = TopFlowAdapter(topLabelNames)
        topFlowLayout.setAdapter(topFlowAdapter)
    }

    /**
     * The last position is drawn as an EditText; every other position is a plain TextView.
     */
    private inner class TopFlowAdapter(val dataList: List<String>) : TagAdapter<String>(dataList) {
        @TargetApi(Build.VERSION_CODES.M)
        override fun getView(parent: FlowLayout?, position: Int, s: String?): View {
            val view: View
            if(dataList.size==position+1){
                // Every redraw builds a new EditText and points the editText field at it, so the
                // complete button and the keyboard code always use the newest one.
                editText = EditText(this@LabelEditActivity).apply {
                    hint = s
                    textSize = 16.0f
                    background = getDrawable(R.drawable.label_add)
                    hintTextColor = getColor(R.color.text_color_gray)
                    textColor = getColor(R.color.text_color_dark)
                    addTextChangedListener(EditTextChange())
                    setOnEditorActionListener(ActionChange())
                }
                editText.setText("")
                editText.requestFocus()
                view = editText
            }else{
                view = LayoutInflater.from(parent!!.context).inflate(R.layout.tv_top_flow, parent, false)
                (view as TextView).text = s
            }
            return view
        }

        @SuppressLint("SetTextI18n")
        override fun onSelected(position: Int, view: View?) {
            super.onSelected(position, view)
            val s = topLabelNames[position]
            (view as TextView).text = "$s"+"x"
        }

        override fun unSelected(position: Int, view: View?) {
            super.unSelected(position, view)
            // The position matches topLabelNames because this adapter draws that same list.
            topLabelNames.removeAt(position)
            topFlowAdapter.notifyDataChanged()
            editMode = isDiffTables(oldLabels,topLabelNames)
            notifyBottomSelected()
        }
    }

    private fun notifyBottomSelected(){
        // Takes the placeholder off so only real names are matched, then puts it back last. Names
        // typed by hand that are not in the bottom list are skipped.
        val add = topLabelNames.removeAt(topLabelNames.size-1)
        val set = HashSet<Int>()
        for(name in topLabelNames){
            if(bottomLabelNames.contains(name)){
                set.add(bottomLabelNames.indexOf(name))
            }
        }
        bottomFlowAdapter.setSelectedList(set)
        topLabelNames.add(topLabelNames.size,add)
    }

    /**
     * The comparison depends on order: old [a, b] against [b, a, +] becomes [b, a] once the
     * placeholder is removed, index 0 differs, so the result is true. The placeholder is always
     * restored before the method returns.
     */
    private fun isDiffTables(oldLabelNames:List<String>,wantCheckLabelNames:MutableList<String>):Boolean{
        val add = wantCheckLabelNames.removeAt(wantCheckLabelNames.size-1)
        val diff = oldLabelNames.size != wantCheckLabelNames.size || let{
            (0 until oldLabelNames.size).any { oldLabelNames[it] != wantCheckLabelNames[it] }
        }
        wantCheckLabelNames.add(wantCheckLabelNames.size,add)
        return diff
    }


    private inner class EditTextChange : TextWatcher{
        override fun afterTextChanged(s: Editable?) {
            // Non-empty text counts as an edit even if the chosen labels match the originals,
            // because completing would save it.
            editMode = (!TextUtils.isEmpty(s.toString()))||isDiffTables(oldLabels,topLabelNames)
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    private inner class ActionChange : TextView.OnEditorActionListener{
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            // Handles the send and done actions and a hardware Enter key-down event; returns true
            // in every case so the event is always consumed.
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || (null != event && KeyEvent.KEYCODE_ENTER == event.keyCode && KeyEvent.ACTION_DOWN == event.action)) {
                val labelName = v?.text.toString()
                // Empty input shows a toast and adds nothing.
                if(TextUtils.isEmpty(labelName)) {
                    Toast.makeText(this@LabelEditActivity,"请输入标签名",Toast.LENGTH_SHORT).show()
                    return true
                }
                // A name already chosen on top shows a different toast and is not added twice.
                for(name in topLabelNames) {
                    if(labelName == name){
                        Toast.makeText(this@LabelEditActivity,"已添加此标签",Toast.LENGTH_SHORT).show()
                        return true
                    }
                }
                // A name that matches a stored label is added and its bottom tag is checked to
                // match.
                for(name in bottomLabelNames){
                    if(labelName == name){
                        addTopLabel(labelName)
                        notifyBottomSelected()
                        return true
                    }
                }
                // A brand-new name goes only to the top list; its Label row is created when the
                // changes are saved.
                addTopLabel(labelName)
            }
            return true
        }
    }

    private inner class BottomLabelAdapter(dataList:List<String>) : TagAdapter<String>(dataList){
        override fun getView(parent: FlowLayout?, position: Int, s: String?): View {
            var tagView = LayoutInflater.from(parent!!.context).inflate(R.layout.tv_bottom_flow, parent, false) as TextView
            tagView.text = s
            return tagView
        }

        override fun onSelected(position: Int, view: View?) {
            super.onSelected(position, view)
            // Checking first stops a duplicate when the name was already added by typing.
            if(!topLabelNames.contains(bottomLabelNames[position])){
                topLabelNames.add(topLabelNames.size-1,bottomLabelNames[position])
                topFlowAdapter.notifyDataChanged()
                editMode = isDiffTables(oldLabels,topLabelNames)
            }
        }

        override fun unSelected(position: Int, view: View?) {
            super.unSelected(position, view)
            // Removes the name by value, since bottom and top positions differ.
            val index = topLabelNames.indexOf(bottomLabelNames[position])
            topLabelNames.removeAt(index)
            topFlowAdapter.notifyDataChanged()
            editMode = isDiffTables(oldLabels,topLabelNames)
        }
    }

    private fun showSoftKeyboard(){
        // Waits 500 ms on a Timer thread so that the top adapter can create the input field before
        // it is given focus.
        Timer().schedule(object : TimerTask(){
            override fun run() {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
                // 强制开启键盘
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }, 500)
    }

    private fun hide() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // When nothing has focus, a new View that is not attached to a window supplies the token.
        imm.hideSoftInputFromWindow((currentFocus ?: View(this)).windowToken, 0)
    }
}
