/*
 * Drives CloudController directly under Robolectric against TrainingApiServer instances started on
 * demand. It checks three things: scoring and sync of a local event, binding of the login to one
 * user, and removal of a staged team read once it is assigned. Each test builds its own
 * controller, and site() starts a server and points the sitraining.api.url property at it, so the
 * server started last is the one in use. Background work is driven by settle, which idles the main
 * looper and polls a condition. tearDown closes the controller, stops every started server and
 * clears the property, so no test leaks into the next.
 */
package eu.belritec.sitraining

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import eu.belritec.sitraining.site.TrainingApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** CloudController's rules against the site stand-in (TrainingApiServer). */
@RunWith(RobolectricTestRunner::class)
class CloudControllerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Every server started by site() is kept here so tearDown can stop all of them, including the
     * first one when a test starts a second.
     */
    private val servers = mutableListOf<TrainingApiServer>()
    /**
     * lateinit because some tests start a server before creating the controller; tearDown checks
     * isInitialized before closing.
     */
    private lateinit var cloud: CloudController

    // SI 8123456: start 10:00:00, controls 31 and 33, finish after 2:30.
    private val card = BtCard(8123456, 8, listOf(
        BtPunch(3, 0, 36_000_000), BtPunch(7, 31, 36_030_000), BtPunch(7, 33, 36_090_000), BtPunch(5, 0, 36_150_000)))

    /**
     * Gives the active network the INTERNET capability through the Robolectric shadow, so
     * ConnectivityManager reports internet on the active network in every test.
     */
    @Before fun setUp() {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, caps)
    }

    @After fun tearDown() {
        if (::cloud.isInitialized) cloud.close()
        servers.forEach { it.stop() }
        System.clearProperty("sitraining.api.url")
    }

    /**
     * The password is always "secret", matching login(); setting the property after start means a
     * later call redirects the controller to the newer server.
     */
    private fun site(user: String): TrainingApiServer =
        TrainingApiServer(user, "secret").start().also { servers += it; System.setProperty("sitraining.api.url", it.url) }

    private fun settle(done: () -> Boolean) {
        // Up to 500 rounds of looper idle plus a 20 ms sleep, so at least 500 × 20 = 10 000 ms of
        // waiting, then fails with the controller's message, which shows why the condition never
        // held.
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(20) }
        error("timed out: ${cloud.message}")
    }

    private fun login(user: String) { cloud.login(user, "secret"); settle { !cloud.busy } }

    /** A local event with a course and a runner holding the card's SI. */
    private fun localEvent(format: String, points: String, limit: String, penalty: String, runnerCourse: Boolean) {
        cloud.saveEvent("Вторник", "2025-05-06", "Витоша")
        cloud.saveCourse("A", "31-32-33", format, points, limit, penalty)
        val course = cloud.snapshot!!.courses.single()
        // Course id 0 is passed when runnerCourse is false, leaving the runner without a course;
        // the review test relies on that to see the assignment set it.
        cloud.saveParticipant("Ана", "СК", "8123456", if (runnerCourse) course.id else 0L)
    }

    @Test fun syncSendsEditsThenResultsAndScoresWithPenalty() {
        site("anna")
        cloud = CloudController(context)
        login("anna")
        localEvent("score", "31:10 32:20 33:30", "1", "5", runnerCourse = true)
        cloud.setReadoutVisible(true)
        cloud.onCard(card, "Reader BT")
        settle { cloud.pendingCount == 1 }
        // 31+33 = 40 points; 2:30 on a 1-minute limit is 2 started minutes over at 5 points each.
        val local = cloud.snapshot!!.results.single()
        // Traced from the card: raw is 10 + 30 for controls 31 and 33; elapsed is 36 150 000 − 36
        // 000 000 = 150 000 ms, 90 s over 60 s, rounded up to 2 minutes × 5 = 10; total 40 − 10 =
        // 30.
        assertEquals(listOf(40, 10, 30), listOf(local.scoreRaw, local.scorePenalty, local.scoreTotal))
        // A negative id marks the result as local; after sync the same result must carry a
        // positive id.
        assertTrue(local.id < 0)

        cloud.syncAll()
        settle { !cloud.busy }
        assertEquals(0, cloud.pendingEdits + cloud.pendingCount)
        val synced = cloud.snapshot!!
        val remote = synced.results.single()
        // The event now has a positive id below one million, and the controller's activeId has
        // followed it.
        assertTrue(synced.event.id in 1 until 1_000_000 && cloud.activeId == synced.event.id)
        // The result's participant and course references were rewritten to the ids of the synced
        // participant and course.
        assertEquals(synced.participants.single().id, remote.participantId)
        assertEquals(synced.courses.single().id, remote.courseId)
        assertTrue(remote.id > 0)
        assertEquals(listOf("OK", 40, 10, 30), listOf(remote.status, remote.scoreRaw, remote.scorePenalty, remote.scoreTotal))
    }

    @Test fun loginIsBoundToOneUserAndAnUnknownTokenAsksForLogin() {
        site("anna")
        cloud = CloudController(context)
        login("anna")
        assertTrue(cloud.linkedToSite && !cloud.needsReauth)
        // A second server for another user now receives the controller's requests, while the first
        // user's login is still held.
        site("boris")
        login("boris")
        assertEquals("Има запазени прочити за друг акаунт. Влез с предишния акаунт и ги обработи.", cloud.message)
        // Anna's token means nothing to this site: 401.
        cloud.refresh()
        settle { !cloud.busy }
        // The 401 sets needsReauth, and the message carries the status code as its prefix.
        assertTrue(cloud.needsReauth)
        assertTrue(cloud.message.startsWith("401:"))
    }

    @Test fun resolvedTeamStagedReadLeavesTheReviewList() {
        cloud = CloudController(context)
        cloud.enterLocalMode()
        localEvent("classic", "", "", "0", runnerCourse = false)
        val eventId = cloud.activeId
        // What TeamCloudBridge.stage stores for a team read.
        val readId = "team:$eventId:${ReadoutLogic.fingerprint(card)}"
        // use closes the store after writing the read as unassigned with source team_lan_review
        // under the event's id.
        CloudStore(context).use { it.rememberUnassigned(readId, eventId, card, "team_lan_review") }
        cloud.setReadoutVisible(true)
        assertEquals(1, cloud.unknownCount)
        cloud.openReview(readId)
        val course = cloud.snapshot!!.courses.single()
        // Assigning with the course id also writes that course onto the participant; the card
        // punched 31 and 33 of 31-32-33 on a classic course, so the recorded status is MP.
        cloud.assignUnknown(cloud.snapshot!!.participants.single(), course.id, actualEntry = true, status = "", statusConfirmed = false)
        settle { cloud.pendingCount == 1 }
        // After assignment the read is gone from both the unknown count and the review rows.
        assertEquals(0, cloud.unknownCount)
        assertTrue(cloud.reviewRows.isEmpty())
        assertEquals(course.id, cloud.snapshot!!.participants.single().courseId)
        assertEquals("MP", cloud.snapshot!!.results.single().status)
    }
}
