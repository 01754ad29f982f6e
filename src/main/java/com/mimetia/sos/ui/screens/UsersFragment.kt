/*
 * Lists users as cards on a list screen whose search, loading and click handling come from
 * BaseListFragment. loadItems fetches every user, keeps those matching the query, and turns each
 * one into a CardItem whose subtitle sums up city, vehicle and four permission flags. Taps and the
 * add button both go to MainActivity.openUserForm, with the user's id for a tap and without it for
 * add.
 */
package com.mimetia.sos.ui.screens

import android.graphics.Color
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.ui.adapters.CardItem
import com.mimetia.sos.utils.SessionManager
import com.mimetia.sos.utils.Tr

class UsersFragment : BaseListFragment() {

    /**
     * Read from the stored session on each access, so only a signed-in admin sees the add button;
     * a missing user gives false.
     */
    override val showAddButton: Boolean
        get() {
            val user = SessionManager(requireContext()).user
            return user?.isAdmin == true
        }

    override suspend fun loadItems(query: String): List<CardItem> {
        val api = ApiClient.get()
        val response = api.getUsers()
        val items = if (response.isSuccessful) response.body() ?: emptyList()
        else {
            // A failed response's error body is still parsed as a user array; a missing body
            // parses as "[]", and any parse error raises an HttpException for the failed response.
            try { com.google.gson.Gson().fromJson(response.errorBody()?.string() ?: "[]", Array<com.mimetia.sos.data.models.UserItem>::class.java).toList() } catch(e:Exception) { throw retrofit2.HttpException(response) }
        }
        return items.filter {
            // Case-sensitive substring match on username or full name; an empty query keeps every
            // user, and a null full name counts as empty.
            query.isEmpty() || it.username.contains(query) || (it.fullName?:"").contains(query)
        }.map {
            val permsText = buildString {
                it.city?.let { c -> append("📍${Tr.t(c)} ") }
                it.vehicleNumber?.let { v -> append("🚑$v ") }
                append("${if(it.canRead) Tr.t("✅قراءة ") else Tr.t("❌قراءة ")}")
                append("${if(it.canWrite) Tr.t("✅كتابة ") else Tr.t("❌كتابة ")}")
                append("${if(it.canEdit) Tr.t("✅تعديل ") else Tr.t("❌تعديل ")}")
                append("${if(it.canDelete) Tr.t("✅حذف") else Tr.t("❌حذف")}")
            }
            CardItem(
                id = it.id,
                icon = if (it.role == "admin") "👑" else "👤",
                title = "${it.fullName ?: it.username} | @${it.username}",
                subtitle = permsText,
                badge = Tr.t(
                    if (!it.isActive) "معطّل"
                    else if (it.role == "admin") "مدير"
                    else "موظف"
                ),
                badgeColor = when {
                    // Inactive is checked first, so a disabled admin gets the disabled badge and
                    // colour, not the admin ones.
                    !it.isActive -> Color.parseColor("#6B7280")
                    it.role == "admin" -> Color.parseColor("#DC2626")
                    else -> Color.parseColor("#15803D")
                }
            )
        }
    }

    override fun onItemClick(item: CardItem) {
        (activity as? com.mimetia.sos.ui.screens.MainActivity)?.openUserForm(item.id)
    }

    override fun onAddClick() {
        (activity as? com.mimetia.sos.ui.screens.MainActivity)?.openUserForm()
    }
}
