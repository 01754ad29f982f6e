/*
 * Shows promissory notes as cards. When online it prefers fresh server data and stores it through
 * SessionManager; otherwise it reads the saved copy, and search is filtered locally by patient
 * name in both cases. The add button fetches existing patients and offers them in a picker, so a
 * note can only be started for a patient the server already knows; MainActivity then opens the
 * form. Tapping a card opens its detail screen.
 */
package com.mimetia.sos.ui.screens

import android.graphics.Color
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.models.Promissory
import com.mimetia.sos.ui.adapters.CardItem
import com.mimetia.sos.utils.NetworkMonitor
import com.mimetia.sos.utils.SessionManager
import com.mimetia.sos.utils.Tr

import kotlinx.coroutines.launch

/**
 * الكمبيالة.
 * لا يمكن إضافة كمبيالة لمريض غير موجود في قاعدة البيانات.
 */
class PromissoriesFragment : BaseListFragment() {
    override val showAddButton = true

    override suspend fun loadItems(query: String): List<CardItem> {
        // Reads the current online value once; a change during the request is not observed here.
        val isOnline = NetworkMonitor.isOnline.value
        if (isOnline) {
            try {
                val remote = ApiClient.get().getPromissories().body()
                // A null or empty remote list is neither cached nor returned, so control falls
                // through to the saved list and earlier notes still show.
                if (!remote.isNullOrEmpty()) {
                    // The full unfiltered list is saved before filtering, so later offline
                    // searches still see every note.
                    SessionManager(requireContext()).savePromissories(remote)
                    // An empty query matches everything; a null pName counts as empty, so such a
                    // note matches only an empty query, and contains is case-sensitive.
                    return remote
                        .filter { query.isEmpty() || (it.pName ?: "").contains(query) }
                        .map { it.toCardItem() }
                }
            } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (_: Exception) { /* fall back to cache */ }
        }
        // Reached when offline, when the remote list is null or empty, or after a failed request in
        // the online path.
        return SessionManager(requireContext()).getSavedPromissories()
            .filter { query.isEmpty() || (it.pName ?: "").contains(query) }
            .map { it.toCardItem() }
    }

    override fun onItemClick(item: CardItem) {
        (activity as? MainActivity)
            ?.openPromissoryDetail(item.id)
    }

    /**
     * عند الضغط على "إنشاء كمبيالة" → يعرض قائمة بالمرضى الموجودين في قاعدة البيانات.
     * لا يمكن إنشاء كمبيالة لمريض خارج القاعدة.
     */
    override fun onAddClick() {
        // Launched in the view's lifecycle scope, so the coroutine is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The check runs before any network call, so offline taps only show the toast.
                if (!NetworkMonitor.isOnline.value) {
                    Toast.makeText(requireContext(), Tr.t("يلزم اتصال لإنشاء كمبيالة"),
                        Toast.LENGTH_SHORT).show(); return@launch
                }
                // جلب المرضى الموجودين في القاعدة
                val patients = ApiClient.get().getPatients().body()?.patients ?: emptyList()
                // Without patients there is nothing to attach a note to, so the picker is never
                // shown.
                if (patients.isEmpty()) {
                    Toast.makeText(requireContext(),
                        Tr.t("لا يوجد مرضى — الكمبيالة تكون لمريض موجود. سجّل المريض أولاً."),
                        Toast.LENGTH_LONG).show(); return@launch
                }
                // حوار اختيار المريض
                val names = patients.map { "${it.fullName}  •  ${it.price.toInt()} ₪" }.toTypedArray()
                // The picked index maps straight back into patients because names was built from
                // the same list in the same order.
                AlertDialog.Builder(requireContext())
                    .setTitle(Tr.t("اختر المريض للكمبيالة"))
                    .setItems(names) { _, which ->
                        (activity as? MainActivity)
                            ?.openPromissoryForm(patients[which].id)
                    }
                    .setNegativeButton(Tr.t("إلغاء"), null)
                    .show()
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                // Catches any failure in fetching or building the dialog and shows its message in
                // a short toast.
                Toast.makeText(requireContext(), Tr.t("خطأ: ${e.message}"),
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Only the exact status "paid" gets the first color and the settled label; any other value,
     * null included, gets the second color and the pending label.
     */
    private fun Promissory.toCardItem(): CardItem {
        val color = if (status == "paid") Color.parseColor("#15803D") else Color.parseColor("#DC2626")
        // The payer line is added only for paid notes with a non-empty name, and its leading
        // newline puts it on its own line of the card.
        val paidLine = if (status == "paid" && !paidByName.isNullOrEmpty())
            Tr.t("\n👤 سدّدها: $paidByName") else ""
        // The amount is truncated toward zero, so 149.9 shows as 149; without serviceDate the
        // first ten characters of createdAt are shown.
        return CardItem(
            id,
            "📝",
            pName ?: Tr.t("غير محدد"),
            "${amount.toInt()} ₪ | ${serviceDate ?: createdAt.take(10)}$paidLine",
            Tr.t(if (status == "paid") "مسدد ✓" else "معلق"),
            color
        )
    }
}
