/*
 * Exercises the app's background work without UI: the price-watch and owner-booking workers, the
 * check-in alarm, the home widget, push handling and error reporting. Each test signs in a seeded
 * user through TestBackend and runs the component directly. Workers run through
 * TestListenableWorkerBuilder and the service through Robolectric. The test then inspects posted
 * notifications, alarms or the backend's admin state.
 */
package com.quadania.app.background

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.messaging.RemoteMessage
import com.quadania.app.R
import com.quadania.app.TestBackend
import com.quadania.app.data.model.BookingRequest
import com.quadania.app.fcm.QuadaNiaMessagingService
import com.quadania.app.pricewatch.OwnerBookingWatchWorker
import com.quadania.app.pricewatch.PriceWatchWorker
import com.quadania.app.util.DateUtils
import com.quadania.app.util.ErrorReporter
import com.quadania.app.widget.NextBookingWidget
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    private val backend = TestBackend()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter over the shadow NotificationManager, so each read sees every notification posted so
     * far.
     */
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    @After fun stop() = backend.stop()

    /**
     * Gives the date offset days from today in DateUtils format, so the tests hold whatever day
     * they run.
     */
    private fun day(offset: Int) = DateUtils.format(Calendar.getInstance().apply { add(Calendar.DATE, offset) })
    private fun titles() = nm.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
    /**
     * A paid booking at Chorvoq Oromgohi with day(8) as its second date; only checkIn changes
     * between tests.
     */
    private fun paidBooking(checkIn: String) = BookingRequest(
        "b1", 1, "Chorvoq Oromgohi", checkIn, day(8), 2, 2_400_000, 2, null, System.currentTimeMillis(), status = "paid",
    )
    /**
     * Polls up to 100 times, 50 ms apart, then asserts once more so that a timeout fails the test.
     */
    private fun waitFor(what: () -> Boolean) { repeat(100) { if (what()) return; Thread.sleep(50) }; assertTrue(what()) }

    /**
     * Three runs: a rise stores the new price silently, a drop with alerts off stays silent, and a
     * drop with alerts on posts one notification.
     */
    @Test fun priceWatchNotifiesOnlyOnADropWithAlertsOn() = runBlocking {
        val store = backend.login(TestBackend.GUEST, TestBackend.GUEST_PHONE, "guest")
        store.toggleFavorite(2)
        store.setKnownPrices(mapOf(2 to 2_000_000L))           // lower than now: a rise, no alert
        TestListenableWorkerBuilder<PriceWatchWorker>(ctx).build().doWork()
        // After a rise, the current seeded price replaces the stored one.
        assertEquals(2_500_000L, store.getKnownPrices()[2])
        store.setKnownPrices(mapOf(2 to 3_000_000L))
        store.setPriceAlertsEnabled(false)
        TestListenableWorkerBuilder<PriceWatchWorker>(ctx).build().doWork()
        assertTrue(titles().isEmpty())
        store.setPriceAlertsEnabled(true)
        TestListenableWorkerBuilder<PriceWatchWorker>(ctx).build().doWork()
        assertEquals(listOf("Narx tushdi: Chimyon Tog' Uyi"), titles())
    }

    /**
     * The first run only records the bookings that already exist. A booking then made as the guest
     * through the admin route produces exactly one notification, with the guest's name, the dates
     * and the guest count.
     */
    @Test fun ownerIsToldOfANewBookingAfterTheBaseline() = runBlocking {
        backend.login(TestBackend.OWNER, TestBackend.OWNER_PHONE, "owner")
        TestListenableWorkerBuilder<OwnerBookingWatchWorker>(ctx).build().doWork()
        assertTrue(titles().isEmpty())
        backend.call("POST", "admin/as/${TestBackend.GUEST}/api/dachalar/1/book",
            """{"tid":${TestBackend.GUEST},"guest_name":"Aziz","guest_phone":"${TestBackend.GUEST_PHONE}","checkin":"${day(50)}","checkout":"${day(52)}","guests":3}""")
        TestListenableWorkerBuilder<OwnerBookingWatchWorker>(ctx).build().doWork()
        val n = nm.allNotifications.single()
        assertEquals("Yangi bron: Chorvoq Oromgohi", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Aziz, ${day(50)} — ${day(52)}, 3 kishi", n.extras.getString(Notification.EXTRA_TEXT))
    }

    /**
     * A check-in three days ahead schedules one alarm at 18:00 two days ahead, the evening before;
     * firing it posts the reminder.
     */
    @Test fun checkInReminderFiresTheEveningBefore() {
        val store = backend.login(TestBackend.GUEST, TestBackend.GUEST_PHONE, "guest")
        store.addBookingRequest(paidBooking(day(3)))
        store.syncCheckInReminders()
        val alarm = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        val expected = DateUtils.parse(day(2))!!.apply { set(Calendar.HOUR_OF_DAY, 18) }
        assertEquals(expected.timeInMillis, alarm.triggerAtTime)
        // Sends the alarm's PendingIntent and runs the main looper so the receiver posts its
        // notification.
        alarm.operation!!.send()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("Ertaga bandingiz bor!"), titles())
    }

    /**
     * No explicit widget refresh is made: after syncCheckInReminders, a paid check-in tomorrow
     * shows the dacha name and "Ertaga".
     */
    @Test fun widgetShowsTheNextPaidBooking() {
        val awm = shadowOf(AppWidgetManager.getInstance(ctx))
        val id = awm.createWidget(NextBookingWidget::class.java, R.layout.widget_next_booking)
        val store = backend.login(TestBackend.GUEST, TestBackend.GUEST_PHONE, "guest")
        store.addBookingRequest(paidBooking(day(1)))
        store.syncCheckInReminders()
        val view = awm.getViewFor(id)
        assertEquals("Chorvoq Oromgohi", view.findViewById<TextView>(R.id.widget_title)!!.text.toString())
        assertEquals("Ertaga", view.findViewById<TextView>(R.id.widget_countdown)!!.text.toString())
    }

    /**
     * The test polls the backend for the new token. Then a review request and a club message each
     * become a notification, on different channels.
     */
    @Test fun pushTokenIsRegisteredAndMessagesBecomeNotifications() {
        backend.login(TestBackend.GUEST, TestBackend.GUEST_PHONE, "guest")
        val service = Robolectric.setupService(QuadaNiaMessagingService::class.java)
        service.onNewToken("tok-1")
        waitFor { backend.state()["users"].asJsonArray.any { it.asJsonObject["id"].asLong == TestBackend.GUEST && "tok-1" in it.asJsonObject["fcm_tokens"].toString() } }
        service.onMessageReceived(RemoteMessage.Builder("app").setData(mapOf("type" to "review_request", "dacha_id" to "3", "title" to "Dam olish qanday o'tdi?")).build())
        service.onMessageReceived(RemoteMessage.Builder("app").setData(mapOf("type" to "club_msg", "title" to "Klub", "body" to "Salom")).build())
        // Sorting by channel id puts quadania_chat before quadania_general, so the club message
        // comes first.
        val (club, review) = nm.allNotifications.sortedBy { it.channelId }
        assertEquals("quadania://dacha/3?review=1", shadowOf(review.contentIntent).savedIntent.dataString)
        // The expected title has a different apostrophe from the one sent, so the service rewrites
        // that character.
        assertEquals("Dam olish qanday oʻtdi?", review.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("quadania_chat", club.channelId)
    }

    /**
     * bg-a reported twice is sent only once, and bg-b's IOException is not sent, leaving two
     * reports. The extra sleep checks that no late third report arrives.
     */
    @Test fun errorReporterSendsOncePerTagInFiveMinutes() {
        ErrorReporter.init(ctx)
        ErrorReporter.report("bg-a", RuntimeException("x"))
        ErrorReporter.report("bg-a", RuntimeException("y"))
        ErrorReporter.report("bg-b", java.io.IOException("offline"))
        ErrorReporter.report("bg-c", RuntimeException("z"))
        waitFor { backend.state()["client_errors"].asJsonArray.size() == 2 }
        Thread.sleep(300)
        val texts = backend.state()["client_errors"].asJsonArray.map { it.toString() }
        assertEquals(2, texts.size)
        assertTrue(texts.any { "[bg-a]" in it } && texts.any { "[bg-c]" in it })
    }
}
