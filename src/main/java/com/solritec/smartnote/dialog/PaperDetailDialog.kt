/*
 * Builds a bottom sheet that shows a paper's labels and its created and last-modified dates, with
 * the whole view tree made in code when the dialog is constructed. The "+标签" button opens
 * LabelEditActivity for this paper and closes the sheet. The nested LabelAdapter supplies one
 * TextView per Label to a TagFlowLayout placed between the header row and the date rows.
 */
package com.solritec.smartnote.dialog

import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.solritec.smartnote.R
import com.solritec.smartnote.activity.LabelEditActivity
import com.solritec.smartnote.model.Label
import com.solritec.smartnote.model.Paper
import com.solritec.smartnote.util.DateUtils
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout
import io.realm.RealmList
import org.jetbrains.anko.UI
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.space
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textSizeDimen
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick

class PaperDetailDialog(context: Context,
                        paper: Paper) : BottomSheetDialog(context) {
  init {
    // keep the content behind the sheet undimmed
    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    // context.UI builds the layout in an Anko context, and its root view becomes the dialog's
    // content.
    setContentView(context.UI {
      verticalLayout {
        val size = dip(10)
        setPadding(size, size, size, size)
        linearLayout {
          gravity = Gravity.CENTER_VERTICAL
          textView("标签") {
            textColorResource = R.color.text_color_dark
            textSizeDimen = R.dimen.text_size_normal
          }
          textView("+标签") {
            val size = dip(2)
            setPadding(size, size, size, size)
            setBackgroundResource(R.drawable.round_rect_stroke_dark)
            textColorResource = R.color.text_color_dark
            textSizeDimen = R.dimen.text_size_mini
            layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
              leftMargin = dip(10)
            }
            // The click handler passes the paper's createTime as the "createTime" extra, then
            // dismisses this dialog rather than the text view.
            onClick {
              startActivity<LabelEditActivity>("createTime" to paper.createTime)
              this@PaperDetailDialog.dismiss()
            }
          }
        }
        // The flow layout is inflated from XML with this vertical layout as parent but not
        // attached, so it gets this layout's LayoutParams; addView then adds it exactly once.
        val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val tagFlowLayout = inflater.inflate(R.layout.tag_flow_layout, this, false) as TagFlowLayout
        // The adapter wraps the paper's RealmList directly, and the !! throws if labels is null.
        tagFlowLayout.adapter = LabelAdapter(paper.labels!!)
        addView(tagFlowLayout)
        // Adds a fixed 9dp vertical gap between the label area and the date row.
        space().lparams(matchParent, dip(9))
        linearLayout {
          textView("日期") {
            textColorResource = R.color.text_color_dark
            textSizeDimen = R.dimen.text_size_normal
          }
          verticalLayout {
            textView("创建日期：${DateUtils.getDescriptionInDay(paper.createTime)}") {
              textColorResource = R.color.text_color_dark
              textSizeDimen = R.dimen.text_size_mini
            }
            textView("最后修改：${DateUtils.getDescriptionInDay(paper.modifyTime)}") {
              textColorResource = R.color.text_color_dark
              textSizeDimen = R.dimen.text_size_mini
            }
          }.lparams(wrapContent, wrapContent) {
            leftMargin = dip(10)
          }
        }
      }
    }.view)
  }
  
  /**
   * TagFlowLayout calls getView once per position, and each call inflates a new TextView showing
   * that label's title.
   */
  class LabelAdapter(labels: RealmList<Label>) : TagAdapter<Label>(labels) {
    override fun getView(parent: FlowLayout?, position: Int, t: Label?): View {
      // The view is inflated unattached because the flow layout adds it itself, and parent!! and
      // t!! throw if either is null.
      val view = LayoutInflater.from(parent!!.context).inflate(R.layout.tv_bottom_flow, parent, false) as TextView
      view.text = t!!.title
      return view
    }
  }
}
