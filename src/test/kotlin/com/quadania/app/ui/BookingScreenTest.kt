/*
 * Drives the booking flow through Compose with DachaDriver and TestBackend, then checks the
 * screen, LocalStore and the backend state. request() opens a dacha, picks two nights and sends a
 * request, waiting until the stored request has a remote booking id. requestAndPayHalf() builds on
 * it: it chooses the 50% option, answers the image picker with a real PNG file and sends the
 * receipt. Admin calls on the backend then change the payment status, and each test waits for the
 * screen to follow. Other tests put a BookingRequest straight into LocalStore to reach expiry and
 * arrival.
 */
package com.quadania.app.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.quadania.app.TestBackend
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.model.BookingRequest
import com.quadania.app.data.model.BookingStatus
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The booking screen through the app, signed in as the seeded guest Aziz, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BookingScreenTest {
    /**
     * The rule launches no activity; the one the tests reach is backend.scenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = TestBackend()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Read on each access, not held in a field.
     */
    private val store get() = LocalStore.get(app)
    private val drive = DachaDriver(compose, backend)

    @Before fun signIn() {
        // This name is the one the server later records as payer_name.
        backend.login(TestBackend.GUEST, TestBackend.GUEST_PHONE, "guest").userName = "Aziz Toshmatov"
        // Granted up front so notification and location requests do not stop the flow.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After fun stop() = backend.stop()

    /**
     * Matches by substring and scrolls the node into view first, so buttons below the fold can be
     * tapped.
     */
    private fun tap(text: String) = compose.onNodeWithText(text, substring = true).performScrollTo().performClick()

    /** Chimyon Tog' Uyi (dacha 2) for two nights from the detail: ends on the booking screen. */
    private fun request() {
        drive.open(2, shown = "Hozir bron qilish")
        drive.pickDates(drive.day(2), drive.day(4))
        compose.onNodeWithText("Hozir bron qilish").performClick()
        drive.waitFor("Egasining javobi kutilmoqda")
        // single() requires exactly one stored request; the loop waits for the server id to be
        // written back.
        drive.until { store.getBookingRequests().single().remoteBookingId != null }
    }

    private fun serverBooking(): JsonObject = backend.state()["bookings"].asJsonArray.last().asJsonObject

    private fun requestAndPayHalf(): Int {
        request()
        // Choosing this option is what makes pay_full "false" in the server booking.
        tap("50%:")
        // The receipt photo is picked from the gallery.
        val receipt = File(app.cacheDir, "chek.png").apply {
            // A real 40×60 PNG, so the URI handed back by the picker points at a readable file.
            outputStream().use { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        tap("Chek rasmini tanlash")
        // The tap opened a picker for a result; it is answered with RESULT_OK and the file URI, as
        // a gallery would answer.
        backend.scenario!!.onActivity { a ->
            val sa = shadowOf(a)
            sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(receipt)))
        }
        // Waits for the receipt to show as chosen before sending.
        drive.waitFor("O'zgartirish")
        tap("Chekni yuborish")
        drive.waitFor("To'lov tekshirilmoqda")
        return serverBooking()["id"].asInt
    }

    @Test fun requestPayAndTheAdminMarksItPaid() {
        val id = requestAndPayHalf()
        // One server booking only: the one the detail created is the one paid.
        assertEquals(7, backend.state()["bookings"].asJsonArray.size())
        assertEquals(listOf("review", "false", "Aziz Toshmatov"), serverBooking().let { listOf(it["payment_status"].asString, it["pay_full"].asString, it["payer_name"].asString) })
        // The receipt is stored as a single value on the booking.
        assertTrue(serverBooking()["receipt"].isJsonPrimitive)
        val notes = backend.state()["admin_notifications"].asJsonArray.map { it.asJsonObject["kind"].asString }
        assertTrue(notes.containsAll(listOf("payment_review", "notify")))
        // Only the admin call moves the status on; the screen must pick it up without any tap.
        backend.call("POST", "admin/bookings/$id/payment", """{"status":"paid"}""")
        drive.waitFor("To'lov tasdiqlandi")
        drive.waitFor("Manzil")
        assertEquals(BookingStatus.PAID, store.getBookingRequests().single().status)
    }

    @Test fun aRejectedPaymentShowsItsNote() {
        val id = requestAndPayHalf()
        backend.call("POST", "admin/bookings/$id/payment", """{"status":"rejected","note":"Chek o'qilmadi"}""")
        // The admin's note is shown, and the send button comes back so the receipt can be sent
        // again.
        drive.waitFor("Izoh: Chek o'qilmadi")
        drive.waitFor("Chekni yuborish")
    }

    @Test fun cancelEndsThePendingRequest() {
        request()
        compose.onNodeWithText("Bekor qilish").performScrollTo().performClick()
        drive.waitFor("Faol bron so'rovi yo'q")
        assertEquals(BookingStatus.CANCELLED, store.getBookingRequests().single().status)
    }

    /**
     * A local request with fixed id "b1", one night from day 2 to day 3; createdAt defaults to now
     * and can be moved back.
     */
    private fun stored(status: String, createdAt: Long = System.currentTimeMillis()) = BookingRequest(
        id = "b1", dachaId = 1, dachaName = "Chorvoq Oromgohi", checkIn = drive.day(2), checkOut = drive.day(3), nights = 1,
        totalPrice = 1_200_000, guests = 2, ownerPhone = TestBackend.OWNER_PHONE, createdAt = createdAt, status = status,
    )

    @Test fun aPendingRequestExpiresAfterFifteenMinutes() {
        // 16 × 60_000 = 960 000 ms old, one minute past the fifteen minutes in the test name, so
        // opening it must mark it EXPIRED.
        store.addBookingRequest(stored(BookingStatus.PENDING, createdAt = System.currentTimeMillis() - 16 * 60_000L))
        drive.open(1, shown = "Hozir bron qilish")
        compose.onNodeWithText("Mening bronimni ko'rish").performClick()
        drive.waitFor("So'rov muddati tugadi")
        assertEquals(BookingStatus.EXPIRED, store.getBookingRequests().single().status)
    }

    @Test fun aTripThatArrivesTellsTheOwner() {
        store.addBookingRequest(stored(BookingStatus.PAID))
        drive.open(1, shown = "Hozir bron qilish")
        compose.onNodeWithText("Mening bronimni ko'rish").performClick()
        drive.waitFor("To'lov tasdiqlandi")
        compose.onNodeWithText("Xabaringizni yozing...").performScrollTo().performTextInput("Soat 14 da boramiz")
        tap("Yuborish")
        drive.waitFor("Xabar yuborildi")
        // GPS is enabled before the direction tap so the app can get location updates.
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        tap("Yo'nalish")
        drive.waitFor("Yo'ldasiz")
        // One simulated fix at these coordinates; the test expects the arrival text after it.
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 41.6250; longitude = 70.0290; time = System.currentTimeMillis() })
        drive.waitFor("Manzilga yetib keldingiz")
        // Both the typed message and the arrival message must reach the backend's direct messages.
        drive.until {
            backend.state()["messages"].asJsonObject["direct"].asJsonArray.map { it.asJsonObject["text"].asString }
                .containsAll(listOf("Soat 14 da boramiz", "✅ Mehmon(lar) \"Chorvoq Oromgohi\" manziliga yetib keldi!"))
        }
    }
}
