/*
 * Provides a note search screen whose query box sits in the toolbar and whose body stacks two
 * lists in one frame: notes that match and past queries. Each keystroke writes searchWord, whose
 * observer switches which list shows and, for a non-empty query, runs a Realm substring query over
 * convertedText and refreshes PaperAdapter. Opening a matching note saves the current query in
 * HistoryAdapter and stores the whole list through PreferenceUtils. Tapping a history entry puts
 * it back into the input, which runs the search again. The Realm instance opened in onCreate
 * serves every query and is closed in onDestroy.
 */
package com.solritec.smartnote.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.solritec.smartnote.R
import com.solritec.smartnote.databinding.ItemHistoryBinding
import com.solritec.smartnote.databinding.ItemSearchContentBinding
import com.solritec.smartnote.model.Paper
import com.solritec.smartnote.util.PreferenceUtils
import com.solritec.smartnote.util.yyyy_MM_dd_HH_mm
import com.solritec.support.databinding.BindingHolder
import com.solritec.support.onItemClick

import io.realm.Realm
import io.realm.RealmResults

import java.util.Date

import kotlin.properties.Delegates

import org.jetbrains.anko.UI
import org.jetbrains.anko._FrameLayout
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.space
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.textChangedListener

class SearchActivity : AppCompatActivity() {

    /**
     * Opened in onCreate and closed in onDestroy; the RealmResults held by paperAdapter come from
     * this instance, so they are read only while it is open.
     */
    private lateinit var realm: Realm

    val paperAdapter = PaperAdapter()

    val historyAdapter = HistoryAdapter()
    private lateinit var contentLayout: View

    private lateinit var historyLayout: View

    // An empty query shows the history list, otherwise the matching notes
    private var searchWord: String by Delegates.observable("") { _, _, new ->
        contentLayout.visibility = if (new.isEmpty()) View.GONE else View.VISIBLE
        // History shows only when the query is empty and at least one saved entry exists; an empty
        // query with no history hides both lists.
        historyLayout.visibility = if (new.isEmpty() && historyAdapter.itemCount > 0) View.VISIBLE else View.GONE
        if (new.isNotEmpty()) {
            // A new query is built on every change instead of narrowing the previous results.
            paperAdapter.results = realm.where(Paper::class.java)
                    .contains("convertedText", new)
                    .findAll()
            paperAdapter.notifyDataSetChanged()
            // The new query and matcher are passed to textHighlighter after the list is refreshed.
            textHighlighter.highlight(new, matcher)
        }
    }
    private lateinit var searchInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        realm = Realm.getDefaultInstance()
        // results is lateinit and getItemCount reads it, so it must be assigned before initView
        // attaches paperAdapter to a RecyclerView.
        paperAdapter.results = realm.where(Paper::class.java)
                .contains("convertedText", searchWord)
                .findAll()
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }

    private fun initView() {
        initActionBar()
        // Both lists are children of one frame, and the searchWord observer and the history
        // observer decide which of them is visible.
        frameLayout {
            contentLayout = contentLayout()
            historyLayout = historyLayout()
        }
        // Every history change in this class goes through notifyDataSetChanged, so onChanged sees
        // additions, single deletions and clearing. It hides the history panel once the list
        // becomes empty or while a query is typed.
        historyAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                historyLayout.visibility = if (searchWord.isNotEmpty() || historyAdapter.itemCount <= 0) View.GONE else View.VISIBLE
            }
        })
    }

    private fun initActionBar() {
        val toolbar = findViewById<View>(R.id.action_bar) as Toolbar
        // The search bar is built with Anko and added to the existing toolbar, filling it.
        toolbar.addView(UI {
            linearLayout {
                gravity = Gravity.CENTER_VERTICAL
                this.leftPadding = dip(20)
                this.rightPadding = dip(20)
                searchInput = editText {
                    backgroundResource = R.drawable.search_bg
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0)
                    textChangedListener {
                        // Each text change assigns searchWord, which runs its observer.
                        onTextChanged { s, _, _, _ -> searchWord = s!!.toString() }
                    }
                }.lparams(width = 0, height = wrapContent, weight = 1f)
                space().lparams(width = dip(14), height = matchParent)
                textView("取消") {
                    textSize = 18f
                    textColorResource = R.color.white
                    // Cancel leaves the screen through the normal back handling.
                    onClick { onBackPressed() }
                }
            }
        }.view, ViewGroup.LayoutParams(matchParent, matchParent))
    }

    private fun _FrameLayout.contentLayout(): LinearLayout {
        return verticalLayout {
            visibility = View.GONE
            textView("相关笔记") {
                padding = dip(15)
            }
            recyclerView {
                layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                adapter = paperAdapter
            }.onItemClick { _, view, position ->
                val createTime = paperAdapter.results[position]!!.createTime
                PaperActivity.viewPaper(view.context, createTime)
                // The query is saved only when a note is opened, and repeats are skipped, so each
                // distinct query appears once, in the order it was first used.
                if (!historyAdapter.items.contains(searchWord)) {
                    historyAdapter.items.add(searchWord)
                    PreferenceUtils.setSearchHistory(historyAdapter.items)
                    historyAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    private fun _FrameLayout.historyLayout(): LinearLayout {
        return verticalLayout {
            val historySearch = PreferenceUtils.getSearchHistory()
            // This sets visibility only from the history stored when the view is built; later
            // changes are handled by the observers.
            visibility = if (historySearch.isNotEmpty()) View.VISIBLE else View.GONE
            textView("搜索历史") {
                padding = dip(15)
            }
            recyclerView {
                layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                adapter = historyAdapter
                // items is assigned during initView, before any text change can reach the
                // searchWord observer that reads historyAdapter.itemCount.
                historyAdapter.items = historySearch.toMutableList()
                addItemDecoration(DividerItemDecoration(context, RecyclerView.VERTICAL))
            }.onItemClick { _, _, position ->
                if (historyAdapter.items.isNotEmpty()) {
                    // setText fires the text-changed listener, so this runs the search again;
                    // setSelection then puts the cursor after the last character.
                    searchInput.setText(historyAdapter.items[position])
                    searchInput.setSelection(historyAdapter.items[position].length)
                }
            }
            textView("清空搜索历史") {
            }.lparams(width = wrapContent, height = wrapContent) {
                margin = dip(15)
            }.onClick {
                // Clears the entries in memory, refreshes the list (the observer then hides the
                // panel), and stores the empty list.
                historyAdapter.items.clear()
                historyAdapter.notifyDataSetChanged()
                PreferenceUtils.setSearchHistory(historyAdapter.items)
            }
        }
    }

    inner class PaperAdapter() : RecyclerView.Adapter<BindingHolder<ItemSearchContentBinding>>() {

        lateinit var results: RealmResults<Paper>

        /**
         * Throws if results has not been assigned yet, which is why onCreate sets it before
         * building the views.
         */
        override fun getItemCount() = results.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindingHolder<ItemSearchContentBinding> {
            return BindingHolder.create(R.layout.item_search_content, parent)
        }

        override fun onBindViewHolder(holder: BindingHolder<ItemSearchContentBinding>, position: Int) {
            val view = holder.binding.root
            val paper = results[position]!!
            // createTime is read as epoch milliseconds and formatted with the shared
            // yyyy_MM_dd_HH_mm formatter.
            view.findViewById<TextView>(R.id.create_time).text = yyyy_MM_dd_HH_mm.format(Date(paper.createTime))
            view.findViewById<TextView>(R.id.content).text = paper.convertedText

            val options = RequestOptions()
                    .placeholder(R.drawable.img_loading)
                    .error(R.drawable.img_load_error)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
            val thumbnail = view.findViewById<ImageView>(R.id.thumbnail)
            // Glide shows img_loading while fetching and img_load_error on failure, caches on disk
            // under DiskCacheStrategy.ALL, and ties the request to the thumbnail view.
            Glide.with(thumbnail)
                    .load(paper.thumbPath)
                    .apply(options)
                    .into(thumbnail)

            // Each bound content view is added as a target of textHighlighter, then invalidate is
            // called with matcher.
            textHighlighter.addTarget(view.findViewById<TextView>(R.id.content))
            textHighlighter.invalidate(matcher)
        }

    }

    inner class HistoryAdapter : RecyclerView.Adapter<BindingHolder<ItemHistoryBinding>>() {

        lateinit var items: MutableList<String>

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindingHolder<ItemHistoryBinding> {
            return BindingHolder.create(R.layout.item_history, parent)
        }

        override fun onBindViewHolder(holder: BindingHolder<ItemHistoryBinding>, position: Int) {
            holder.binding.itemName.text = items[position]

            holder.binding.itemDelete.setOnClickListener {
                // Deleting one entry removes it, refreshes the list, and stores the remaining
                // history.
                items.removeAt(position)
                notifyDataSetChanged()
                PreferenceUtils.setSearchHistory(items)
            }
        }
    }
}
