package com.mimetia.sos.data.local

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.mimetia.sos.data.local.dao.PatientDao
import com.mimetia.sos.data.local.dao.ProfileDao
import com.mimetia.sos.data.local.dao.SyncQueueDao

/**
 * The app's one local database. AppDatabase_Impl (hand-kept, like the DAO impls) creates the
 * tables; Room.databaseBuilder finds it by name.
 */
abstract class AppDatabase : RoomDatabase() {

    abstract fun patientDao(): PatientDao
    abstract fun syncQueueDao(): SyncQueueDao
    abstract fun profileDao(): ProfileDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "mimetia_local.db")
                .build().also { instance = it }
        }
    }
}
