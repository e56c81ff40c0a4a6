/*
 * Shows the stored Label records as a two-column grid of notebooks below a toolbar whose search
 * box opens SearchActivity. Tapping a cell opens NotebookViewActivity with that label's title. The
 * Realm instance opened in onViewCreated backs the adapter's lazily loaded query and is closed in
 * onDestroyView, so the adapter must not read labels before the view exists.
 */
package com.solritec.smartnote.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.solritec.smartnote.R
import com.solritec.smartnote.activity.NotebookViewActivity
import com.solritec.smartnote.activity.SearchActivity
import com.solritec.smartnote.model.Label
import com.solritec.support.onItemClick
import io.realm.Realm
import org.jetbrains.anko.*
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.support.v4.UI

class NotebookBrowseFragment : Fragment() {
  private lateinit var realm: Realm

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
      UI {
        verticalLayout {
          // The toolbar is inflated without attaching to the vertical layout, so it can be styled
          // and given its search box before the addView call below.
          val toolbar = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
              .inflate(R.layout.toolbar, this, false) as Toolbar
          toolbar.backgroundColorResource = R.color.colorPrimary
          toolbar.frameLayout {
            backgroundResource = R.drawable.search_bg
            imageView(R.drawable.ic_search).lparams {
              gravity = Gravity.CENTER_VERTICAL
            }
            onClick {
              startActivity<SearchActivity>()
            }
            // The search box sits in a plain Toolbar, so it needs Toolbar layout params
            layoutParams = (layoutParams as? Toolbar.LayoutParams ?: Toolbar.LayoutParams(Gravity.CENTER)).apply {
              // The search box spans the toolbar's width less 20dp on each side.
              width = matchParent
              height = wrapContent
              marginStart = dip(20)
              marginEnd = dip(20)
            }
          }
          addView(toolbar)

          recyclerView {
            padding = dimen(R.dimen.primary_padding)
            // Only the bottom padding is cleared, so the grid keeps its side and top inset but
            // scrolls to the bottom edge.
            bottomPadding = 0
            // Two spans with vertical scrolling fill rows left to right, so position 3 lands in
            // the second row, right column.
            layoutManager = GridLayoutManager(context, 2).apply { orientation = LinearLayoutManager.VERTICAL }
            adapter = notebookAdapter
          }.onItemClick { _, _, position ->
            startActivity<NotebookViewActivity>("title" to notebookAdapter.labels[position]!!.title)
          }
        }
      }.view

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Opened once per view and matched by the close in onDestroyView.
    realm = Realm.getDefaultInstance()
  }

  override fun onDestroyView() {
    super.onDestroyView()

    realm.close()
  }


  private val notebookAdapter = object : RecyclerView.Adapter<Holder>() {
    // The query runs on first access, when the RecyclerView first asks for the item count during
    // layout, after onViewCreated has set realm.
    val labels by lazy {
      realm.where(Label::class.java).findAll()
    }

    override fun getItemCount(): Int = labels.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
      return Holder(UI {
        relativeLayout {
          imageView {
            id = R.id.icon
            imageResource = R.drawable.item_notebook_bg
          }.lparams {
            addRule(RelativeLayout.CENTER_IN_PARENT)
          }
          textView {
            id = R.id.title
          }.lparams(wrapContent, wrapContent) {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            leftMargin = dip(23)
          }
          verticalLayout {
            imageView {
              imageResource = R.drawable.ic_notebook_logo
            }
            space().lparams(width = matchParent, height = dip(9))
            textView {
              id = android.R.id.title
            }
          }.lparams {
            addRule(RelativeLayout.CENTER_IN_PARENT)
          }
        }.apply {
          padding = dip(10)
        }
      }.view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
      holder.title.text = labels[position]!!.title
      // When papers is null the safe call yields null, and toString turns it into the text "null".
      holder.num.text = labels[position]!!.papers?.size.toString()
    }
  }

  // The text under the logo shows the notebook title; the bottom-left text shows its page count
  class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val title = itemView.findViewById(android.R.id.title) as TextView
    val num = itemView.findViewById(R.id.title) as TextView
  }
}
