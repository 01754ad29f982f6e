/*
 * Shows the employee list. load fetches every employee once into all. show filters that cached
 * list by the search box text and passes the result to the adapter, so typing makes no request.
 * Card, details and edit actions are passed to MainActivity. Delete asks for confirmation, calls
 * the API, and reloads the list on success. The binding lives in _b between onCreateView and
 * onDestroyView, and load's finally block reads _b so it can run after the view is gone.
 */
package com.mimetia.sos.ui.screens

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.Employee
import com.mimetia.sos.databinding.FragmentEmployeesBinding
import com.mimetia.sos.utils.SessionManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * الموظفون (للمدير): قائمة بطاقات مع بحث محلي؛ لكل موظف البطاقة والتفاصيل (صفحات ويب)
 * والتعديل (نموذج الموظف) والحذف.
 */
class EmployeesFragment : Fragment() {

    private var _b: FragmentEmployeesBinding? = null
    /**
     * Throws if used outside the view's lifetime, that is, before onCreateView or after
     * onDestroyView.
     */
    private val b get() = _b!!
    private lateinit var adapter: EmployeeAdapter
    /**
     * Last full list from the server; it becomes empty when the body is null.
     */
    private var all: List<Employee> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentEmployeesBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val main = activity as? MainActivity
        // The base URL is read once here, when the view is created.
        adapter = EmployeeAdapter(emptyList(), SessionManager(requireContext()).baseUrl,
            onCard = { main?.openEmployeeCard(it.id) },
            onDetails = { main?.openWebPage("/employees/${it.id}/details", "👤 ${it.nameAr ?: it.nameEn ?: "تفاصيل الموظف"}") },
            onEdit = { main?.openEmployeeForm(it.id) },
            onDelete = { confirmDelete(it) })
        b.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        b.recyclerView.adapter = adapter
        b.btnAdd.visibility = View.VISIBLE
        b.btnAdd.setOnClickListener { main?.openEmployeeForm() }
        b.swipeRefresh.setOnRefreshListener { load() }
        b.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun afterTextChanged(s: Editable?) { show() }
        })
        load()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _b = null
    }

    private fun load() {
        b.progress.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val r = ApiClient.get().getEmployees()
                all = r.body() ?: emptyList()
                // The empty text reflects success or the HTTP code, but it only becomes visible
                // when show finds an empty filtered list.
                b.tvEmpty.text = if (r.isSuccessful) "لا يوجد موظفون" else "تعذّر التحميل (${r.code()})"
                show()
            } catch (e: Exception) {
                // Cancellation is rethrown so closing the screen ends the coroutine instead of
                // showing an error.
                if (e is CancellationException) throw e
                b.tvEmpty.text = "خطأ في التحميل: ${e.message}"
                b.tvEmpty.visibility = View.VISIBLE
            } finally {
                _b?.progress?.visibility = View.GONE
                _b?.swipeRefresh?.isRefreshing = false
            }
        }
    }

    /** يرشّح القائمة المحمّلة بالاسم أو الهوية أو الهاتف أو الوظيفة. */
    private fun show() {
        // An empty query shows everything. Otherwise an employee matches when any of the five
        // fields contains the query, ignoring case, and null fields never match.
        val q = b.etSearch.text.toString().trim()
        val list = if (q.isEmpty()) all else all.filter { e ->
            listOf(e.nameAr, e.nameEn, e.idNumber, e.phone, e.jobAr).any { it?.contains(q, ignoreCase = true) == true }
        }
        adapter.update(list)
        b.tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun confirmDelete(e: Employee) {
        AlertDialog.Builder(requireContext())
            .setTitle("حذف الموظف")
            .setMessage("سيتم حذف بطاقة «${e.nameAr ?: e.nameEn ?: ""}» نهائيًا.")
            .setPositiveButton("حذف") { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        val r = ApiClient.get().deleteEmployee(e.id)
                        toast(if (r.isSuccessful) "✅ تم الحذف" else "❌ تعذّر الحذف (${r.code()})")
                        // The list is reloaded only after a successful delete.
                        if (r.isSuccessful) load()
                    } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (_: Exception) { toast("❌ تعذّر الاتصال بالسيرفر") }
                }
            }
            .setNegativeButton("إلغاء", null).show()
    }

    /**
     * The isAdded check stops a late network result from calling requireContext on a detached
     * fragment.
     */
    private fun toast(t: String) { if (isAdded) Toast.makeText(requireContext(), t, Toast.LENGTH_SHORT).show() }
}
