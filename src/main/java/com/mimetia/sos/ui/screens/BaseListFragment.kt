/*
 * Shows a searchable, pull-to-refresh list of cards whose contents come from the subclass's
 * loadItems, sending taps and the optional add button back to the subclass. onViewCreated binds
 * the shared layout's views, wires the adapter and listeners, then starts a first load with an
 * empty query. Every load, whether from startup, a swipe or a search edit, goes through loadData,
 * which keeps one current job and writes either the items or an error into the adapter and empty
 * view.
 */
package com.mimetia.sos.ui.screens

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.mimetia.sos.R
import com.mimetia.sos.ui.adapters.CardItem
import com.mimetia.sos.ui.adapters.CommonAdapter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

abstract class BaseListFragment : Fragment() {

    protected lateinit var adapter: CommonAdapter
    protected lateinit var btnAdd: MaterialButton
    protected lateinit var etSearch: EditText
    private lateinit var recycler: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * Text the layout gives the empty view, captured once so it can be restored after an error
     * message replaces it.
     */
    private var emptyText: CharSequence = ""
    /**
     * The load currently in flight; starting a new load cancels it so stale results cannot
     * overwrite newer ones.
     */
    private var loadJob: Job? = null

    /**
     * Called inside the load coroutine with the current search text; any non-cancellation
     * exception it throws is shown in the empty view.
     */
    protected abstract suspend fun loadItems(query: String): List<CardItem>
    protected abstract fun onItemClick(item: CardItem)
    protected abstract val showAddButton: Boolean

    protected open fun onAddClick() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_list_common, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        recycler = view.findViewById(R.id.recyclerView)
        progress = view.findViewById(R.id.progress)
        tvEmpty = view.findViewById(R.id.tvEmpty)
        emptyText = tvEmpty.text
        swipeRefresh = view.findViewById(R.id.swipeRefresh)
        etSearch = view.findViewById(R.id.etSearch)
        btnAdd = view.findViewById(R.id.btnAdd)

        btnAdd.visibility = if (showAddButton) View.VISIBLE else View.GONE

        adapter = CommonAdapter(emptyList()) { item -> onItemClick(item) }
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter

        // A swipe reloads with whatever is currently typed, so refreshing keeps the filter.
        swipeRefresh.setOnRefreshListener { loadData(etSearch.text.toString()) }
        btnAdd.setOnClickListener { onAddClick() }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Each edit starts a new load, cancelling the one begun by the previous keystroke.
            override fun afterTextChanged(s: Editable?) {
                loadData(s.toString())
            }
        })

        loadData()
    }

    protected fun loadData(q: String = "") {
        loadJob?.cancel()
        // Launching in the view's lifecycle scope stops the load when the view is destroyed.
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                showLoading(true)
                val items = loadItems(q)
                adapter.update(items)
                tvEmpty.text = emptyText
                tvEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: CancellationException) {
                // Rethrown so a cancelled load ends quietly instead of showing as a load error.
                throw e
            } catch (e: Exception) {
                tvEmpty.text = "خطأ في التحميل: ${e.message}"
                tvEmpty.visibility = View.VISIBLE
            } finally {
                // A cancelled job skips this, so it cannot hide the progress bar that its
                // replacement already showed.
                if (isActive) showLoading(false)
            }
        }
    }

    private fun showLoading(loading: Boolean) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
        // The swipe spinner is cleared on both calls, leaving the progress bar as the only loading
        // indicator.
        swipeRefresh.isRefreshing = false
    }
}
