/*
 * Covers the offline queue from queueing to upload. The dispatcher logs each request as "METHOD
 * route body" in seen and answers by route. createCode lets a test make the patient upload fail.
 * setUp signs in against the server and then replaces the database with an empty one. Tests queue
 * work through SyncManager, run sync, and check the queue count, the local rows' serverId and
 * syncStatus, the recorded uploads and the cached price rules.
 */
package com.mimetia.sos.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.mimetia.sos.data.local.AppDatabase
import com.mimetia.sos.data.local.entities.PatientEntity
import com.mimetia.sos.data.repository.SyncManager
import com.mimetia.sos.freshDb
import com.mimetia.sos.signIn
import com.mimetia.sos.utils.PriceCache
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A case saved offline waits in the queue and goes to the server on the next sync pass. */
@RunWith(RobolectricTestRunner::class)
class OfflineSyncTest {
    private val server = MockWebServer()
    /**
     * Today's date as yyyy-MM-dd. It is used both in the server's created_at and in the queued
     * rows, and as a prefix when rows are read back by date.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    /**
     * Synchronised because the dispatcher adds to it on the server's threads while the test reads
     * it.
     */
    private val seen = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Volatile because the test thread writes it and the dispatcher thread reads it.
     */
    @Volatile private var createCode = 200
    private lateinit var ctx: Context
    private lateinit var db: AppDatabase

    private fun json(s: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(s)

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Strips the centre prefix and the query: GET
                // "/center/4/api/mobile/patients?page=1" becomes "GET api/mobile/patients".
                val route = request.method + " " + request.path!!.substringAfter("/center/4/").substringBefore("?")
                // The body is read once here; requests with no body leave the route followed by a
                // single space, which the startsWith checks rely on.
                seen.add(route + " " + request.body.readUtf8())
                // The patient list returns the same case with id 77 that the create call assigned.
                // Its date matches the queued row, which lets a test check that a pull after
                // upload does not add a second row.
                return when (route) {
                    "POST api/mobile/patients" ->
                        if (createCode == 200) json("""{"ok":true,"data":{"id":77}}""") else MockResponse().setResponseCode(createCode)
                    "GET api/mobile/patients" -> json("""{"patients":[{"id":77,"name":"أحمد","family_name":"علي",
                        "created_at":"$today 09:00:00","payment_type":"paid"}],"total":1,"pages":1}""")
                    "POST api/mobile/patient-form" -> json("""{"ok":true,"id":78}""")
                    "PUT api/mobile/profiles/5/medical" -> json("""{"ok":"1"}""")
                    "GET api/mobile/profiles" -> json("[]")
                    "GET api/mobile/price-rules" -> json("""[{"id":1,"city_from":"الخليل","city_to":"القدس","price":300}]""")
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        ctx = ApplicationProvider.getApplicationContext()
        signIn(ctx, server)
        // freshDb runs after signIn and closes and deletes any database left by an earlier test.
        db = freshDb(ctx)
    }

    @After fun tearDown() { server.shutdown() }

    /**
     * The local row keeps a "T" between date and time while the server's created_at uses a space.
     * The form values, age and price included, go as strings.
     */
    private suspend fun queueCase() = SyncManager.queueNewPatient(ctx,
        PatientEntity(name = "أحمد", familyName = "علي", createdAt = "${today}T09:00:00", syncStatus = "pending"),
        mapOf("name" to "أحمد", "family_name" to "علي", "age" to "45", "price" to "300.0"))

    /**
     * After one pass the case has been sent once, the queue is empty, and only one row exists for
     * today. That row carries server id 77, so the pulled copy merged with it. The price rule
     * fetched in the same pass is readable offline.
     */
    @Test fun queuedCaseIsUploadedMarkedSyncedAndNotPulledTwice() = runBlocking {
        queueCase()
        assertEquals(1, SyncManager.pendingCount(ctx))
        assertEquals(1, db.patientDao().pendingCount())

        SyncManager.sync(ctx)

        // single() also fails if the case was uploaded more than once.
        val upload = seen.single { it.startsWith("POST api/mobile/patients ") }
        assertTrue(upload, upload.contains("\"age\":\"45\""))
        assertEquals(0, SyncManager.pendingCount(ctx))
        assertEquals(0, db.patientDao().pendingCount())
        val rows = db.patientDao().getByDate("$today%")
        assertEquals(1, rows.size)
        assertEquals(77, rows[0].serverId)
        assertEquals("synced", rows[0].syncStatus)
        // No village extra is asked for, so the cached 300 comes back unchanged; with village =
        // true it would be 350.0.
        assertEquals(300.0, PriceCache.lookup(ctx, "الخليل", "القدس", false))
    }

    /**
     * A 500 leaves the item queued with one recorded attempt and the row still pending; the next
     * pass, with 200, clears both.
     */
    @Test fun failedUploadStaysQueuedUntilTheNextPass() = runBlocking {
        queueCase()
        createCode = 500
        SyncManager.sync(ctx)
        // single() also checks that the failed pass did not add a second queue item.
        assertEquals(1, db.syncQueueDao().getAll().single().attempts)
        assertEquals(1, db.patientDao().pendingCount())

        createCode = 200
        SyncManager.sync(ctx)
        assertEquals(0, SyncManager.pendingCount(ctx))
        assertEquals(0, db.patientDao().pendingCount())
    }

    /**
     * The queued form is matched to the local row through the id 78 from the patient-form reply.
     * The medical edit must reach profile 5 with its value in the body.
     */
    @Test fun queuedFormAndMedicalEditAreSent() = runBlocking {
        SyncManager.queuePatientForm(ctx, PatientEntity(name = "سارة", createdAt = "${today}T10:00:00", syncStatus = "pending"), """{"name":"سارة"}""")
        SyncManager.queueMedicalUpdate(ctx, 5, mapOf("allergies" to "بنسلين"))

        SyncManager.sync(ctx)

        assertEquals(0, SyncManager.pendingCount(ctx))
        assertEquals("synced", db.patientDao().getByServerId(78)!!.syncStatus)
        assertTrue(seen.any { it.startsWith("PUT api/mobile/profiles/5/medical ") && it.contains("بنسلين") })
    }
}
