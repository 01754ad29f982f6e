package com.mimetia.sos.data.local.dao

import com.mimetia.sos.data.local.entities.ProfileEntity

/** Local copy of the patient profiles (table profiles_local), keyed by server id. */
interface ProfileDao {
    suspend fun insertAll(profiles: List<ProfileEntity>)
    suspend fun updateMedical(id: Int, allergies: String, chronic: String, medications: String)
}
