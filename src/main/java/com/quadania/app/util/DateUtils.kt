/*
 * Converts between zero-padded yyyy-MM-dd strings and Calendar values. It uses that conversion to
 * build stay date ranges, night counts, day and month labels and Monday-first month grids. Every
 * helper parses and formats through parse and format. Bad input yields an empty list, zero, the
 * input itself or today instead of an exception.
 */
package com.quadania.app.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtils {
    private const val PATTERN = "yyyy-MM-dd"
    /**
     * A new lenient formatter is made per call, so no SimpleDateFormat instance is shared between
     * threads.
     */
    private fun formatter() = SimpleDateFormat(PATTERN, Locale.US)

    private fun ddMmYyyyFormatter() = SimpleDateFormat("dd.MM.yyyy", Locale.US).apply {
        isLenient = false
    }

    fun today(): String = formatter().format(Date())

    fun todayCalendar(): Calendar = Calendar.getInstance()

    fun format(cal: Calendar): String = formatter().format(cal.time)

    fun parse(dateStr: String): Calendar? = runCatching {
        Calendar.getInstance().apply { time = formatter().parse(dateStr) ?: return null }
    }.getOrNull()

    /**
     * Check-in is included and check-out excluded, so "2027-01-05" to "2027-01-08" gives the 5th,
     * 6th and 7th; the list is empty if checkOut is not later.
     */
    fun datesBetween(checkIn: String, checkOut: String): List<String> {
        val start = parse(checkIn) ?: return emptyList()
        val end = parse(checkOut) ?: return emptyList()
        val result = mutableListOf<String>()
        val cur = start.clone() as Calendar
        while (cur.before(end)) {
            result.add(format(cur))
            cur.add(Calendar.DAY_OF_MONTH, 1)
        }
        return result
    }

    fun addDays(dateStr: String, days: Int): String {
        // An unparseable date falls back to today, so the result is today plus days.
        val cal = parse(dateStr) ?: todayCalendar()
        cal.add(Calendar.DAY_OF_MONTH, days)
        return format(cal)
    }

    fun nightsBetween(checkIn: String, checkOut: String): Int {
        val a = parse(checkIn) ?: return 0
        val b = parse(checkOut) ?: return 0
        // Rounded, so a daylight-saving day of 23 or 25 hours still counts as one night.
        return Math.round((b.timeInMillis - a.timeInMillis) / (1000.0 * 60 * 60 * 24)).toInt()
    }

    private val MONTH_NAMES = arrayOf(
        "yanvar", "fevral", "mart", "aprel", "may", "iyun",
        "iyul", "avgust", "sentabr", "oktabr", "noyabr", "dekabr"
    )

    fun displayLabel(dateStr: String): String {
        val cal = parse(dateStr) ?: return dateStr
        // MONTH is zero-based, so "2027-03-05" becomes "5 mart".
        return "${cal.get(Calendar.DAY_OF_MONTH)} ${MONTH_NAMES[cal.get(Calendar.MONTH)]}"
    }

    fun monthYearLabel(year: Int, month: Int): String =
        "${MONTH_NAMES[month].replaceFirstChar { it.uppercase() }} $year"

    /** Weeks for a month grid; null = day outside month. Week starts Monday. */
    fun monthGrid(year: Int, month: Int): List<List<String?>> {
        val cal = Calendar.getInstance().apply {
            set(year, month, 1, 0, 0, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Maps Calendar's Sunday=1..Saturday=7 to Monday=0..Sunday=6: Monday gives (2+5)%7=0 and
        // Sunday gives (1+5)%7=6.
        val firstDow = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7
        val days = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        val cells = mutableListOf<String?>()
        repeat(firstDow) { cells.add(null) }
        val dayCal = cal.clone() as Calendar
        for (d in 1..days) {
            dayCal.set(Calendar.DAY_OF_MONTH, d)
            cells.add(format(dayCal))
        }
        // A 31-day month starting on Wednesday has 2+31=33 cells, padded to 35, which makes five
        // weeks.
        while (cells.size % 7 != 0) cells.add(null)
        return cells.chunked(7)
    }

    /**
     * Zero-padded ISO strings sort in date order, so plain string comparison works without
     * parsing.
     */
    fun isPast(dateStr: String): Boolean = dateStr < today()

    /** Normalize any accepted input to internal YYYY-MM-DD. */
    fun normalizeToIso(raw: String): String {
        if (raw.isBlank()) return raw
        // Strict, so a day-first date is not read as a year; "2027-1-5" becomes "2027-01-05".
        runCatching { formatter().apply { isLenient = false }.parse(raw) }.getOrNull()?.let { return formatter().format(it) }
        return runCatching {
            // Strict dd.MM.yyyy (or dd-MM-yyyy); input that neither format accepts is returned unchanged.
            val d = ddMmYyyyFormatter().parse(raw.replace('-', '.')) ?: return raw
            formatter().format(d)
        }.getOrDefault(raw)
    }

    /**
     * The order matches monthGrid's Monday-first columns.
     */
    val WEEKDAY_HEADERS = arrayOf("Du", "Se", "Ch", "Pa", "Ju", "Sh", "Ya")
}
