/*
 * Keeps the login session, centre identity, subscription and maintenance flags, and cached server
 * data in one SharedPreferences file, either as plain values or as Gson JSON. String getters
 * return an empty string when absent, so callers test isEmpty rather than null, while the object
 * and list getters return null or an empty list. PushToken reads token, baseUrl and deviceId from
 * here to set up ApiClient.
 */
package com.mimetia.sos.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mimetia.sos.data.models.CenterSettings
import com.mimetia.sos.data.models.InsuranceCompany
import com.mimetia.sos.data.models.Promissory
import com.mimetia.sos.data.models.User

/**
 * All instances share the mimetia_prefs file. Setters use apply(), so a value is readable at once
 * while the disk write happens later.
 */
class SessionManager(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("mimetia_prefs", Context.MODE_PRIVATE)
    private val gson  = Gson()

    /**
     * Each property uses the same raw key in its getter and setter. Renaming one side would make
     * reads fall back to the default.
     */
    var cityCode: String
        get() = prefs.getString("city_code", "") ?: ""
        set(v) = prefs.edit().putString("city_code", v).apply()

    var centerNumber: String
        get() = prefs.getString("center_number", "") ?: ""
        set(v) = prefs.edit().putString("center_number", v).apply()

    /** Full code "dhk/4" — computed, not stored separately; assigning it has no effect. */
    var centerCode: String
        get() = if (cityCode.isNotEmpty() && centerNumber.isNotEmpty())
            "$cityCode/$centerNumber" else ""
        set(_) {}

    /** Where the centre lookup is sent; empty means the built-in address. */
    var adminUrl: String
        get() = prefs.getString("admin_url", "") ?: ""
        set(v) = prefs.edit().putString("admin_url", v).apply()

    /**
     * PushToken.register needs both this and token to be non-empty before it does anything.
     */
    var baseUrl: String
        get() = prefs.getString("base_url", "") ?: ""
        set(v) = prefs.edit().putString("base_url", v).apply()

    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(v) = prefs.edit().putString("token", v).apply()

    /**
     * Stored as Gson JSON and decoded again on every read, including every isLoggedIn check.
     */
    var user: User?
        get() {
            return prefs.getString("user", null)?.let { gson.fromJson(it, User::class.java) }
        }
        set(v) {
            // Assigning null removes the key, so the getter then returns null rather than a
            // decoded empty object.
            if (v == null) prefs.edit().remove("user").apply()
            else prefs.edit().putString("user", gson.toJson(v)).apply()
        }

    var logoUrl: String
        get() = prefs.getString("logo_url", "") ?: ""
        set(v) = prefs.edit().putString("logo_url", v).apply()

    var centerName: String
        get() = prefs.getString("center_name", "") ?: ""
        set(v) = prefs.edit().putString("center_name", v).apply()

    var fcmTopic: String
        get() = prefs.getString("fcm_topic", "") ?: ""
        set(v) = prefs.edit().putString("fcm_topic", v).apply()

    // ── Subscription ─────────────────────────────────────────────
    var subExpired: Boolean
        get() = prefs.getBoolean("sub_expired", false)
        set(v) = prefs.edit().putBoolean("sub_expired", v).apply()

    /**
     * Kept exactly as the string it was given; nothing here parses it or keeps it consistent with
     * subDaysLeft or subExpired.
     */
    var subEndDate: String
        get() = prefs.getString("sub_end_date", "") ?: ""
        set(v) = prefs.edit().putString("sub_end_date", v).apply()

    /**
     * Returns 0 when never set, which a caller cannot tell apart from zero days remaining.
     */
    var subDaysLeft: Int
        get() = prefs.getInt("sub_days_left", 0)
        set(v) = prefs.edit().putInt("sub_days_left", v).apply()

    // ── Maintenance ──────────────────────────────────────────────
    var maintenance: Boolean
        get() = prefs.getBoolean("maintenance", false)
        set(v) = prefs.edit().putBoolean("maintenance", v).apply()

    var maintenanceMsg: String
        get() = prefs.getString("maintenance_msg", "") ?: ""
        set(v) = prefs.edit().putString("maintenance_msg", v).apply()

    // ── Device ID — random UUID, generated once and persisted ───────────
    val deviceId: String
        get() {
            // The id is created lazily on the first read. apply() updates the in-memory map at
            // once, so later reads return the same id even before the disk write finishes.
            var id = prefs.getString("device_id", "") ?: ""
            if (id.isEmpty()) {
                id = java.util.UUID.randomUUID().toString()
                // logout keeps this key, but fullLogout clears it, so the next read after a full
                // logout generates a new id.
                prefs.edit().putString("device_id", id).apply()
            }
            return id
        }

    /**
     * Requires both a non-empty token and a stored user. After logout both are gone, so this
     * becomes false while centre settings remain.
     */
    val isLoggedIn: Boolean get() = token.isNotEmpty() && user != null

    // ── Center settings cache ────────────────────────────────────
    fun saveSettings(s: CenterSettings) =
        prefs.edit().putString("center_settings", gson.toJson(s)).apply()

    /**
     * Returns null if saveSettings was never called. Card settings use the same type but a
     * separate key, so the two caches do not overwrite each other.
     */
    fun getSavedSettings(): CenterSettings? =
        prefs.getString("center_settings", null)
            ?.let { gson.fromJson(it, CenterSettings::class.java) }

    // ── Promissories cache ───────────────────────────────────────
    fun savePromissories(list: List<Promissory>) =
        prefs.edit().putString("cached_promissories", gson.toJson(list)).apply()

    /**
     * Returns an empty list when nothing is stored, when the JSON fails to parse, or when it
     * decodes to null.
     */
    fun getSavedPromissories(): List<Promissory> {
        val json = prefs.getString("cached_promissories", null) ?: return emptyList()
        return try {
            // The anonymous TypeToken subclass carries the element type that a plain List class
            // would lose, so Gson builds Promissory objects instead of generic maps.
            val type = object : TypeToken<List<Promissory>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (_: Exception) { emptyList() }
    }

    // ── Insurance companies & card settings cache ────────────────
    fun saveInsuranceCompanies(list: List<InsuranceCompany>) =
        prefs.edit().putString("cached_insurance", gson.toJson(list)).apply()

    /**
     * Follows the same rules as getSavedPromissories: a missing, malformed or null-decoding value
     * gives an empty list.
     */
    fun getSavedInsuranceCompanies(): List<InsuranceCompany> {
        val json = prefs.getString("cached_insurance", null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<InsuranceCompany>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        }
        catch (_: Exception) { emptyList() }
    }

    fun saveCardSettings(s: CenterSettings) =
        prefs.edit().putString("cached_card_settings", gson.toJson(s)).apply()

    /**
     * Unlike getSavedSettings, a parse failure here returns null instead of throwing.
     */
    fun getSavedCardSettings(): CenterSettings? =
        prefs.getString("cached_card_settings", null)
            ?.let { try { gson.fromJson(it, CenterSettings::class.java) } catch (_: Exception) { null } }

    // ── My employee data cache ───────────────────────────────────
    fun saveMyEmployee(e: com.mimetia.sos.data.models.Employee) =
        prefs.edit().putString("cached_my_employee", gson.toJson(e)).apply()

    /**
     * Returns null both when no employee is cached and when the stored JSON cannot be parsed.
     */
    fun getSavedMyEmployee(): com.mimetia.sos.data.models.Employee? =
        prefs.getString("cached_my_employee", null)
            ?.let { try { gson.fromJson(it, com.mimetia.sos.data.models.Employee::class.java) } catch (_: Exception) { null } }

    // ── Profile photo local path ─────────────────────────────────
    fun savePhotoPath(path: String) =
        prefs.edit().putString("cached_photo_path", path).apply()

    /**
     * Only the path string is stored; nothing here checks that the file still exists.
     */
    fun getSavedPhotoPath(): String? =
        prefs.getString("cached_photo_path", null)

    fun saveLogoPath(path: String) =
        prefs.edit().putString("cached_logo_path", path).apply()

    /**
     * Like the photo path, this returns null when never saved, not an empty string.
     */
    fun getSavedLogoPath(): String? =
        prefs.getString("cached_logo_path", null)

    /**
     * Removes only the token and user. The base URL, centre data, device id and all caches
     * survive, so a later login reuses them; fullLogout wipes everything instead.
     */
    fun logout() = prefs.edit().remove("token").remove("user").apply()

    /** Clears every stored preference. */
    fun fullLogout() = prefs.edit().clear().apply()
}
