/*
 * Checks DachaRepository rules against a TestBackend: how a refused request becomes result flags
 * and readable error text, and how a blocked account is reported on phone verification. It also
 * checks that the catalogue stays cached until a forced reload, that busy dates come from both a
 * single date and a range, and that a booking's payment status follows the admin's change. Tests
 * that need a signed-in user call backend.login before any repository call.
 */
package com.quadania.app.data

import com.quadania.app.TestBackend
import com.quadania.app.data.model.BookDachaRequest
import com.quadania.app.data.model.BookingPaymentRequest
import com.quadania.app.data.model.SubmitReviewRequest
import com.quadania.app.data.repository.DachaRepository
import com.quadania.app.util.DateUtils
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    private val backend = TestBackend()
    private val repo = DachaRepository()

    /**
     * JUnit builds a new instance for each test, so each test gets its own backend and repository,
     * and this stops that backend afterwards.
     */
    @After fun stop() = backend.stop()

    /**
     * Today moved by offset days and formatted by DateUtils.format, so day(10) is the date ten
     * days from now; the busy-date checks compare these strings directly.
     */
    private fun day(offset: Int) = DateUtils.format(Calendar.getInstance().apply { add(Calendar.DATE, offset) })

    @Test fun errorBodyBecomesErrorTextWithItsFlags() = runBlocking {
        backend.login(TestBackend.GUEST, TestBackend.GUEST_PHONE, "guest")
        // The guest has no booking of dacha 6, so the server refuses with not_eligible.
        val r = repo.submitReview(SubmitReviewRequest(6, "Aziz", TestBackend.GUEST_PHONE, "Zo'r", 5, TestBackend.GUEST))
        assertFalse(r.ok)
        assertTrue(r.notEligible)
        // The message must be readable text, not the raw JSON body passed through.
        assertTrue(r.error!!.isNotBlank() && !r.error!!.startsWith("{"))
        // 409 on tg_post means Telegram is not linked (owner 102 has no link).
        backend.login(102, "+998935551122", "owner")
        assertEquals("Telegram ulanmagan — Profil orqali ulang", repo.dachaTgPost(3))
    }

    @Test fun blockedUserIsToldOnVerify() = runBlocking {
        backend.call("POST", "admin/users/${TestBackend.GUEST}/block", """{"blocked":true}""")
        // The blocked flag is only checked at verify time; requesting the code still has to
        // succeed and return a code.
        val code = repo.requestPhoneCode(TestBackend.GUEST_PHONE).code!!
        val acc = repo.verifyPhoneCode(TestBackend.GUEST_PHONE, code, null)
        assertFalse(acc.ok)
        assertTrue(acc.blocked)
    }

    @Test fun catalogueIsCachedUntilForced() = runBlocking {
        // force = true reads from the server; views must be present.
        val before = repo.listDachalar(force = true).first { it.id == 1 }.views!!
        repo.pingDachaView(1)
        // Without force the cached list comes back, so the ping is not seen yet.
        assertEquals(before, repo.listDachalar().first { it.id == 1 }.views)
        assertEquals(before + 1, repo.listDachalar(force = true).first { it.id == 1 }.views)
    }

    @Test fun busyDatesReadBothTheDateAndTheRangeForm() = runBlocking {
        val busy = repo.listDachalar(force = true).first { it.id == 1 }.busyDates
        // The test expects day 10 listed on its own, days 20 to 22 all listed from a range, and
        // day 19 not listed.
        assertTrue(day(10) in busy)
        assertTrue(listOf(day(20), day(21), day(22)).all { it in busy })
        assertFalse(day(19) in busy)
    }

    @Test fun paymentGoesFromReviewToPaid() = runBlocking {
        backend.login(TestBackend.GUEST, TestBackend.GUEST_PHONE, "guest")
        val booked = repo.bookDacha(1, BookDachaRequest(TestBackend.GUEST, "Aziz", TestBackend.GUEST_PHONE, day(40), day(42), 2))
        // The error text is the failure message if booking fails.
        assertTrue(booked.error, booked.ok)
        val id = booked.bookingId!!
        assertTrue(repo.submitBookingPayment(id, BookingPaymentRequest("Aziz Toshmatov", true, null)).ok)
        // After the receipt is sent the server holds the payment as "review" until the admin call
        // below.
        assertEquals("review", repo.getBookingStatus(id)?.paymentStatus)
        backend.call("POST", "admin/bookings/$id/payment", """{"status":"paid"}""")
        assertEquals("paid", repo.getBookingStatus(id)?.paymentStatus)
    }
}
