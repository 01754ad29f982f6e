/*
 * Keeps patient records, patient forms and medical-profile edits working offline. The queue*
 * methods write each change to the local database at once and add a sync-queue entry holding its
 * request body. sync later sends queued entries to the API, pulls today's records and the
 * profiles, deletes old synced rows, then refreshes the form, supply and price caches. One shared
 * Gson encodes and decodes the payloads, and one Mutex keeps sync passes from overlapping.
 */
package com.mimetia.sos.data.repository

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.local.AppDatabase
import com.mimetia.sos.data.local.entities.PatientEntity
import com.mimetia.sos.data.local.entities.SyncQueueEntity
import com.mimetia.sos.utils.FormPack
import com.mimetia.sos.utils.PriceCache
import com.mimetia.sos.utils.SupplyHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

object SyncManager {

    private val gson = Gson()
    private val syncLock = Mutex()

    // ── ANA SYNC ─────────────────────────────────────────
    // Sıra: önce yükle (güncel kalsın), sonra çek, en son de eski sil
    suspend fun sync(context: Context) = withContext(Dispatchers.IO) {
        // A call that arrives while another pass holds the lock returns at once without syncing,
        // rather than suspending until that pass ends.
        if (syncLock.isLocked) return@withContext
        syncLock.lock()
        try {
            uploadPending(context)
            fetchToday(context)
            fetchProfiles(context)
            cleanOld(context)
            // Form paketi, malzeme ve fiyat önbelleklerini yenile; hatalar yok sayılır
            try { FormPack.refresh(context) } catch (e: Exception) {}
            try { SupplyHelper.load(context) } catch (_: Exception) {}
            try { PriceCache.refresh(context) } catch (_: Exception) {}
        } catch (e: Exception) {
            Log.e("SyncManager", "sync error: ${e.message}")
        } finally {
            syncLock.unlock()
        }
    }

    // ── BEKLEYEN KAYITLARI YÜKLE ──────────────────────────
    suspend fun uploadPending(context: Context) = withContext(Dispatchers.IO) {
        val db = AppDatabase.get(context)
        val pending = db.patientDao().getPending()
        // The queue is read once and handled in a fixed order: new patients, then forms, then
        // medical updates. Entries with any other action are left untouched.
        val queue   = db.syncQueueDao().getAll()

        // ── Yeni hasta kayıtları ──
        queue.filter { it.action == "CREATE_PATIENT" }.forEach { item ->
            try {
                val payload = gson.fromJson(item.payload, JsonObject::class.java)
                val resp    = ApiClient.get().createPatient(payload)
                if (resp.isSuccessful) {
                    // A successful response with no id still marks the row synced, with server id
                    // 0, and removes the entry.
                    val serverId = resp.body()?.data?.id ?: 0
                    db.patientDao().markSynced(item.localId, serverId)
                    db.syncQueueDao().delete(item.id)
                } else {
                    // A failed entry stays queued with its attempt count raised, so the next sync
                    // pass tries it again.
                    db.syncQueueDao().incAttempts(item.id)
                }
            } catch (e: Exception) {
                db.syncQueueDao().incAttempts(item.id)
            }
        }

        // ── Hasta form kayıtları ─
        queue.filter { it.action == "CREATE_PATIENT_FORM" }.forEach { item ->
            try {
                val payload = gson.fromJson(item.payload, JsonObject::class.java)
                val resp    = ApiClient.get().submitPatientForm(payload)
                // The id is read from the top level of the response body. If the id is missing or
                // null, serverId becomes 0, so a 2xx reply without an id counts as a failure and
                // the entry stays queued.
                val serverId = resp.body()?.get("id")?.takeIf { !it.isJsonNull }?.asInt ?: 0
                if (resp.isSuccessful && serverId > 0) {
                    db.patientDao().markSynced(item.localId, serverId)
                    db.syncQueueDao().delete(item.id)
                } else {
                    db.syncQueueDao().incAttempts(item.id)
                }
            } catch (e: Exception) {
                db.syncQueueDao().incAttempts(item.id)
            }
        }

        // ── Tıbbi bilgi güncelle ──────────────────────
        queue.filter { it.action == "UPDATE_PROFILE_MEDICAL" }.forEach { item ->
            try {
                // Here localId holds the profile id set by queueMedicalUpdate. Success only
                // removes the entry, because the local profile was already updated when the change
                // was queued.
                val fields = gson.fromJson(item.payload, Map::class.java) as Map<String, String>
                val resp = ApiClient.get().updateProfileMedical(item.localId, fields)
                if (resp.isSuccessful) {
                    db.syncQueueDao().delete(item.id)
                } else {
                    db.syncQueueDao().incAttempts(item.id)
                }
            } catch (e: Exception) {
                db.syncQueueDao().incAttempts(item.id)
            }
        }
    }

    // ── BUGÜNÜN KAYITLARINI ÇEK ──────────────────────────
    suspend fun fetchToday(context: Context): Unit = withContext(Dispatchers.IO) {
        com.mimetia.sos.data.repository.SyncPullRepo.pullToday(context)
    }

    // ── PROFİLLERİ ÇEK ─────────────────────────────────────
    suspend fun fetchProfiles(context: Context): Unit = withContext(Dispatchers.IO) {
        com.mimetia.sos.data.repository.SyncPullRepo.pullProfiles(context)
    }

    // ── 7 günden eski synced kayıtları sil ───────────────
    private suspend fun cleanOld(context: Context) {
        // The offset is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. Locale.US keeps the yyyy-MM-dd
        // string in ASCII digits whatever the device locale.
        val cutoff = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .format(Date(System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000))
        AppDatabase.get(context).patientDao().deleteOldSynced(cutoff)
    }

    // ── KAYIT AL — hemen local'e yaz, sonra kuyruğa al ───
    suspend fun queueNewPatient(
        context: Context,
        patient: PatientEntity,
        payload: Map<String, String>
    ) {
        val db  = AppDatabase.get(context)
        // The row id returned by insert, narrowed to Int, links the queue entry to this local row
        // so that uploadPending can mark it synced.
        val localId = db.patientDao().insert(patient).toInt()
        db.syncQueueDao().insert(
            SyncQueueEntity(action = "CREATE_PATIENT", localId = localId, payload = gson.toJson(payload))
        )
    }

    // ── FORM KAYIT AL ────────────────────────────────────
    // payload: hazır JSON body, kuyrukta olduğu gibi saklanır
    suspend fun queuePatientForm(context: Context, patient: PatientEntity, payload: String): Unit =
        withContext(Dispatchers.IO) {
            // The payload is stored as given, and uploadPending parses it as a JsonObject, so it
            // must be a JSON object.
            val db = AppDatabase.get(context)
            val localId = db.patientDao().insert(patient).toInt()
            db.syncQueueDao().insert(
                SyncQueueEntity(action = "CREATE_PATIENT_FORM", localId = localId, payload = payload)
            )
        }

    // ── TIBBİ BİLGİ GÜNCELLE ─────────────────────────────
    suspend fun queueMedicalUpdate(context: Context, profileId: Int, payload: Map<String, String>) {
        val db = AppDatabase.get(context)
        // Keys missing from the payload are stored locally as empty strings, but the queued
        // payload sends only the keys actually given.
        db.profileDao().updateMedical(
            id = profileId,
            allergies = payload["allergies"] ?: "",
            chronic = payload["chronic_diseases"] ?: "",
            medications = payload["medications"] ?: ""
        )
        db.syncQueueDao().insert(
            SyncQueueEntity(action = "UPDATE_PROFILE_MEDICAL", localId = profileId, payload = gson.toJson(payload))
        )
    }

    // Bekleyen kayıt sayısı
    suspend fun pendingCount(context: Context): Int =
        AppDatabase.get(context).syncQueueDao().count()
}
