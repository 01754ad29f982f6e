package com.mimetia.sos.data.repository

import android.content.Context
import com.mimetia.sos.data.api.ApiClient
import com.mimetia.sos.data.local.AppDatabase
import com.mimetia.sos.data.local.dao.PatientDao
import com.mimetia.sos.data.local.entities.PatientEntity
import com.mimetia.sos.data.local.entities.ProfileEntity
import com.mimetia.sos.data.models.Patient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The pull half of the sync: copies today's cases and the patient profiles from the server into
 * the local database, so they can be read offline.
 */
object SyncPullRepo {

    /**
     * Stores every case created today. The list comes newest first, page by page, and stops at the
     * first page that reaches an older case. A case already held under its server id is updated in
     * place; a local row that was synced without getting an id back is linked to it by name,
     * family name and date instead of being stored twice.
     */
    suspend fun pullToday(context: Context) {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val dao = AppDatabase.get(context).patientDao()
        var page = 1
        while (true) {
            val body = ApiClient.get().getPatients(page = page).body() ?: return
            val todays = body.patients.filter { it.createdAt.startsWith(today) }
            todays.forEach { save(dao, it, today) }
            if (todays.size < body.patients.size || page >= body.pages) return
            page++
        }
    }

    private suspend fun save(dao: PatientDao, p: Patient, today: String) {
        val row = p.toEntity()
        val old = dao.getByServerId(p.id) ?: dao.findUnlinked(row.name, row.familyName, "$today%")
        if (old != null) dao.update(row.copy(localId = old.localId)) else dao.insert(row)
    }

    /** Replaces the local profiles with the server's full list. */
    suspend fun pullProfiles(context: Context) {
        val list = ApiClient.get().getProfiles("").body() ?: return
        AppDatabase.get(context).profileDao().insertAll(list.map {
            ProfileEntity(it.id, it.label, it.idNumber, it.phone, it.bloodType, it.allergies, it.chronicDiseases, it.medications)
        })
    }

    private fun Patient.toEntity() = PatientEntity(
        serverId = id, name = name, fatherName = fatherName ?: "", familyName = familyName ?: "",
        age = age?.toString() ?: "", gender = gender ?: "", phone = phone ?: "", idNumber = idNumber ?: "",
        address = address ?: "", ambulanceType = ambulanceType ?: "", fromCity = fromCity ?: "", toCity = toCity ?: "",
        price = price, paymentType = paymentType, allergy = allergy ?: "", chronicDiseases = chronicDiseases ?: "",
        medications = medications ?: "", caseNature = caseNature ?: "", caseDescription = caseDescription ?: "",
        awareness = awareness ?: "", breathing = breathing ?: "", pulseStatus = pulseStatus ?: "",
        bloodPressure = bloodPressure ?: "", pulse = pulse?.toString() ?: "", temperature = temperature?.toString() ?: "",
        oxygen = oxygen?.toString() ?: "", bloodSugar = bloodSugar ?: "", transferTo = transferTo ?: "",
        notes = notes ?: "", receiptNumber = receiptNumber ?: "", createdAt = createdAt, syncStatus = "synced"
    )
}
