/*
 * Checks the PatientDao queries that offline sync relies on. Each test starts from an empty
 * database via freshDb. It inserts rows with chosen status, server id and creation time, then
 * checks four things: the pending count, markSynced, the cleanup by cutoff date, and the search
 * for synced rows that have no server id yet.
 */
package com.mimetia.sos.data

import androidx.test.core.app.ApplicationProvider
import com.mimetia.sos.data.local.dao.PatientDao
import com.mimetia.sos.data.local.entities.PatientEntity
import com.mimetia.sos.freshDb
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The local-record rules the offline sync rests on. */
@RunWith(RobolectricTestRunner::class)
class PatientDaoTest {
    private lateinit var dao: PatientDao

    @Before fun setUp() { dao = freshDb(ApplicationProvider.getApplicationContext()).patientDao() }

    /**
     * insert returns the new row id as a Long; it becomes the Int localId that later calls and
     * checks use. Every row has the same family name and, unless given, the same creation time.
     */
    private suspend fun add(name: String, status: String, serverId: Int = 0, at: String = "2025-03-10 08:00:00") =
        dao.insert(PatientEntity(name = name, familyName = "علي", serverId = serverId, createdAt = at, syncStatus = status)).toInt()

    /**
     * Only pending rows count, and markSynced(localId, serverId) both stores the server id and
     * turns the status to synced.
     */
    @Test fun pendingRowsCountUntilMarkedSynced() = runBlocking {
        val a = add("أ", "pending")
        add("ب", "pending")
        add("ج", "synced", serverId = 3)
        assertEquals(2, dao.pendingCount())

        dao.markSynced(a, 40)
        assertEquals(1, dao.pendingCount())
        val row = dao.getByServerId(40)!!
        assertEquals(a, row.localId)
        assertEquals("synced", row.syncStatus)
    }

    /**
     * With cutoff "2025-03-01", the synced row from January is dropped. The pending row from
     * January stays, and so does the synced row from March. search("") is expected to list the
     * newer row before the pending one.
     */
    @Test fun cleanupDropsOnlySyncedRowsBeforeTheCutoff() = runBlocking {
        add("قديم", "synced", serverId = 1, at = "2025-01-01 10:00:00")
        val oldPending = add("معلق", "pending", at = "2025-01-01 10:00:00")
        val recent = add("حديث", "synced", serverId = 2, at = "2025-03-10 10:00:00")

        dao.deleteOldSynced("2025-03-01")

        assertEquals(listOf(recent, oldPending), dao.search("").map { it.localId })
    }

    /**
     * Only a synced row with server id 0 matches on name, family name and date pattern. The row
     * with server id 9 is skipped, and so is the pending one. The next day and a different name
     * give null.
     */
    @Test fun findUnlinkedMatchesOnlySyncedRowsStillWithoutServerId() = runBlocking {
        add("سعيد", "synced", serverId = 9)
        add("سعيد", "pending")
        val unlinked = add("سعيد", "synced")

        assertEquals(unlinked, dao.findUnlinked("سعيد", "علي", "2025-03-10%")!!.localId)
        assertNull(dao.findUnlinked("سعيد", "علي", "2025-03-11%"))
        assertNull(dao.findUnlinked("سعد", "علي", "2025-03-10%"))
    }
}
