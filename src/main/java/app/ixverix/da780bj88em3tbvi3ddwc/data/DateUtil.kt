/*
 * Date helpers that turn epoch milliseconds into calendar days, months and times in one shared
 * zone and back. Every function reads zone at call time, so changing zone shifts all later
 * results. The add helpers work on ZonedDateTime and convert back to epoch milliseconds.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * All calendar math runs in a single business zone (an explicit ZoneId), so a
 * date's calendar day does not depend on the device timezone.
 */
object DateUtil {
    /**
     * Marked volatile so a zone set on one thread is seen by calls on other threads.
     */
    @Volatile var zone: ZoneId = ZoneId.of("Africa/Nairobi")

    fun now(): Long = System.currentTimeMillis()

    /** A local LocalDate calendar day in the business zone. */
    fun toLocalDate(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
    fun toDateTime(ms: Long): ZonedDateTime = Instant.ofEpochMilli(ms).atZone(zone)
    /**
     * Gives midnight in the zone, expressed as epoch milliseconds.
     */
    fun fromLocalDate(d: LocalDate): Long = d.atStartOfDay(zone).toInstant().toEpochMilli()

    fun startOfDay(ms: Long): Long = fromLocalDate(toLocalDate(ms))
    fun sameDay(a: Long, b: Long): Boolean = toLocalDate(a) == toLocalDate(b)
    fun addDays(ms: Long, days: Long): Long = toDateTime(ms).plusDays(days).toInstant().toEpochMilli()
    /**
     * plusMonths clamps to the last valid day: January 31 plus 1 month gives February 28, or 29 in
     * a leap year.
     */
    fun addMonths(ms: Long, months: Long): Long = toDateTime(ms).plusMonths(months).toInstant().toEpochMilli()
    fun addYears(ms: Long, years: Long): Long = toDateTime(ms).plusYears(years).toInstant().toEpochMilli()
    /**
     * The hour is clamped to 0..23, but the minute is passed as given. LocalTime.of throws
     * DateTimeException for a minute outside 0..59.
     */
    fun atHour(ms: Long, hour: Int, minute: Int = 0): Long = LocalDateTime.of(
        toLocalDate(ms), LocalTime.of(hour.coerceIn(0, 23), minute),
    ).atZone(zone).toInstant().toEpochMilli()
    fun monthStart(ms: Long): Long {
        val d = toLocalDate(ms).withDayOfMonth(1)
        return fromLocalDate(d)
    }
    /**
     * Both year and month are compared, so March of two different years is not the same month.
     */
    fun sameMonth(a: Long, b: Long): Boolean {
        val da = toLocalDate(a); val db = toLocalDate(b)
        return da.year == db.year && da.month == db.month
    }
    /** A very old epoch ms used as an earliest-date sentinel. */
    val DISTANT_PAST: Long = -62135596800000L // 0001-01-01T00:00:00Z
}
