/*
 * Shows the papers of one Label as a two-column grid of thumbnails and opens a paper when its cell
 * is tapped. onCreate opens a Realm instance and finds the Label whose title matches the "title"
 * intent extra. It then puts that title in the toolbar and builds the grid, whose inner adapter
 * reads the label's papers from the same Realm. The Realm stays open until onDestroy closes it, so
 * the adapter's results and change listener rely on the activity still being alive.
 */
package com.solritec.smartnote.activity

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.solritec.smartnote.R
import com.solritec.smartnote.databinding.ItemPaperBinding
import com.solritec.smartnote.model.Label
import com.solritec.smartnote.model.PaperSkin
import com.solritec.smartnote.util.HH_mm
import com.solritec.support.onItemClick
import com.solritec.support.databinding.BindingHolder

import io.realm.Realm

import org.jetbrains.anko.AnkoContextImpl
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dimen
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.recyclerview.v7.recyclerView

class NotebookViewActivity : ToolbarActivity() {

  private lateinit var realm: Realm
  private lateinit var label: Label

  private lateinit var paperAdapter: PaperAdapter

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    realm = Realm.getDefaultInstance()
    // The !! throws when no stored label has the title passed in the extra, so the screen cannot
    // open without a matching label.
    label = realm.where(Label::class.java).equalTo("title", intent.getStringExtra("title")).findFirst()!!

    paperAdapter = PaperAdapter()

    // Title view built in a detached Anko context and placed in the toolbar
    centerView = AnkoContextImpl(this, this, false).apply {
      textView {
        textColorResource = R.color.white
        textSize = 20f
        text = label.title
      }
    }.view
    recyclerView {
      padding = dimen(R.dimen.primary_padding)
      bottomPadding = 0

      layoutManager = GridLayoutManager(context, 2).apply { orientation = GridLayoutManager.VERTICAL }
      adapter = paperAdapter
    }.onItemClick { recyclerView, view, i ->
      PaperActivity.viewPaper(view.context, paperAdapter.items[i]!!.createTime)
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    realm.close()
  }

  inner class PaperAdapter : RecyclerView.Adapter<BindingHolder<ItemPaperBinding>>() {

    /**
     * Resolved on first use, normally the first getItemCount call during layout, after label is
     * assigned; the listener redraws the whole grid on any change to the papers and ignores the
     * change set.
     */
    val items by lazy {
      return@lazy label.papers!!.apply {
        addChangeListener { results, changeSet -> notifyDataSetChanged() }
      }
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
      BindingHolder.create<ItemPaperBinding>(R.layout.item_paper, parent)

    override fun onBindViewHolder(holder: BindingHolder<ItemPaperBinding>, position: Int) {
      // The position indexes the same list that getItemCount sizes, so the !! fails only on a null
      // element.
      val paper = items[position]!!
      with(holder.binding) {
        createAt.text = HH_mm.format(paper.createTime)

        // Reset on every bind because holders are reused; this grid never shows a cell as
        // selected.
        viewSelected.visibility = View.GONE
        val options = RequestOptions()
          .placeholder(R.drawable.img_loading)
          .error(R.drawable.img_load_error)
          .diskCacheStrategy(DiskCacheStrategy.ALL)
        Glide.with(thumbnail)
          .load(paper.thumbPath)
          .apply(options)
          .into(thumbnail)
        // skinIndex selects a PaperSkin by declaration order; any value outside 0 until
        // values().size throws.
        thumbnail.backgroundResource = PaperSkin.values()[paper.skinIndex].imageRes
      }
    }
  }
}
