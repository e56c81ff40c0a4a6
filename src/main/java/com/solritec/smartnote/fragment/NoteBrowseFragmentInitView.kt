/*
 * Builds the note-browsing screen's view tree with Anko and stores its key views on the owning
 * fragment, so the fragment's own code can show, hide and fill them later. A vertical stack holds
 * a search row, a hidden edit bar, and a coordinator layout that contains a pull-to-refresh note
 * grid and a bottom merge/delete bar. Taps and refreshes go to handler objects built with the
 * fragment, except settings, whose handler gets the Anko context. Merge and delete open the
 * fragment's dialogs and pass them the current selection count. The fragment's view fields stay
 * unset until invoke has run.
 */
package com.solritec.smartnote.fragment

import android.content.Context
import android.graphics.Color
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.solritec.smartnote.R

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.design.coordinatorLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.space
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * Builds the layout of [NoteBrowseFragment]: search bar, edit bar, refreshable note grid and bottom actions.
 */
internal class NoteBrowseFragmentInitView(private val owner: NoteBrowseFragment) : (AnkoContext<out Fragment>) -> Unit {
    /**
     * Implementing the function type lets an instance be passed wherever an AnkoContext builder
     * lambda is expected; calling it builds every view below.
     */
    override operator fun invoke(ui: AnkoContext<out Fragment>) {
        val owner = owner // inside ui.apply, a bare owner would be AnkoContext.owner, a plain Fragment
        ui.apply {
            verticalLayout {
                linearLayout {
                    id = View.generateViewId()
                    gravity = Gravity.CENTER_VERTICAL
                    leftPadding = dip(20)
                    rightPadding = dip(12)
                    bottomPadding = dip(8)
                    backgroundResource = R.color.colorPrimary

                    // The search box is only a background and an icon, not a text field, so a tap
                    // anywhere on it goes to SearchClickHandler.
                    frameLayout {
                        backgroundResource = R.drawable.search_bg
                        imageView(R.drawable.ic_search) {
                            layoutParams = FrameLayout.LayoutParams(wrapContent, wrapContent, Gravity.CENTER_VERTICAL)
                        }
                        // A new handler is created on each click and is called with the clicked
                        // view and the event.
                        onClick {
                            SearchClickHandler(owner)(this, it)
                        }
                    }.lparams(width = 0, height = wrapContent, weight = 1f)
                    space {
                    }.lparams(width = dip(8), height = matchParent)

                    frameLayout {
                        // Settings starts GONE, so the row shows only the search box until other
                        // code makes it visible.
                        owner.settingsButton = imageView(R.drawable.ic_settings) {
                            setPadding(dip(8), dip(8), dip(8), dip(8))
                            visibility = View.GONE
                            onClick {
                                SettingsClickHandler(ui)(this, it)
                            }
                        }
                    }
                }.lparams(width = matchParent, height = wrapContent).let {
                    // The lparams call returns the row itself, which is kept so the fragment can
                    // reach the search row.
                    owner.serchContainer = it
                }

                // The edit bar starts GONE and uses the same primary colour and bottom padding as
                // the search row; the fragment keeps references to it and to its title.
                owner.editContainer = relativeLayout {
                    backgroundResource = R.color.colorPrimary
                    bottomPadding = dip(8)
                    visibility = View.GONE

                    owner.editTitle = textView {
                        textSize = 20f;
                        textColor = Color.parseColor("#ffffff")
                    }.apply {
                        // The layout params are replaced after the view is created so the
                        // RelativeLayout rules apply: the title is centred and cancel is pinned to
                        // the right edge.
                        layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            addRule(RelativeLayout.CENTER_IN_PARENT)
                        }
                    }

                    owner.cancelButton = textView(R.string.cancel) {
                        rightPadding = dip(14)
                        setTextColor(Color.parseColor("#ffffff"))
                        textSize = 18f
                        onClick {
                            CancelSelectionClickHandler(owner)(this, it)
                        }
                    }.apply {
                        layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                            addRule(RelativeLayout.CENTER_VERTICAL)
                        }
                    }

                }.lparams(width = org.jetbrains.anko.matchParent, height = wrapContent)
                coordinatorLayout {

                    //嵌套笔记列表的refreshLayout刷新组件
                    owner.smartRefreshLayout = ankoView({ SmartRefreshLayout(it) }, theme = 0) {
                        id = View.generateViewId()
                        val classicsHeader = ClassicsHeader(context)
                        // The header's title view is kept so the fragment can change the refresh
                        // text.
                        owner.headTitle = classicsHeader.titleText
                        classicsHeader.setProgressResource(R.drawable.loading)
                        setRefreshHeader(classicsHeader)
                        setHeaderHeight(60f)
                        // A pull asks the notepad for its stored memos (RefreshHandler → trySyncMemo).
                        setOnRefreshListener(RefreshHandler(owner))

                        // recyclerGrid is resolved against the fragment but runs inside this
                        // block, so the grid it builds is added to the refresh layout.
                        with(owner) { recyclerGrid() }

                    }.lparams(width = org.jetbrains.anko.matchParent, height = org.jetbrains.anko.matchParent) {
                    }

                    //底部导航操作按钮，合并和删除
                    owner.bottomView = with(this as ViewGroup) {
                        // The bottom_view XML is inflated with attachToRoot false, and ankoView
                        // then adds it to the coordinator; the ViewGroup cast gives ankoView its
                        // receiver.
                        ankoView({ ctx ->
                            (ctx.getSystemService(
                                    Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.bottom_view, this, false)
                        }, theme = 0) {
                            // The merge and delete buttons are found by id in the inflated layout
                            // and stored on the fragment.
                            owner.mergeButton = findViewById<ImageView>(R.id.merge_paper)
                            owner.deleteButton = findViewById<ImageView>(R.id.delete_paper)
                            //合并页面的按钮监听器

                            findViewById<ImageView>(R.id.merge_paper).onClick {
                                owner.mergeDialog.show()

                                // The dialog is shown before its text is updated; with three notes
                                // selected, 3 is passed.
                                owner.mergeDialog.notifyMergeTextView(owner.selection.size)

                            }

                            findViewById<ImageView>(R.id.delete_paper).onClick {
                                owner.deleteDialog.show()
                                owner.deleteDialog.notifyDeleteTextView(owner.selection.size)
                            }
                        }
                    }.lparams(width = org.jetbrains.anko.matchParent, height = wrapContent) {
                        // Gravity BOTTOM in the coordinator's params pins the bar to the bottom,
                        // on top of the grid.
                        gravity = Gravity.BOTTOM
                    }

                }.lparams(width = org.jetbrains.anko.matchParent, height = org.jetbrains.anko.matchParent) {
                }
            }
        }
    }
}
