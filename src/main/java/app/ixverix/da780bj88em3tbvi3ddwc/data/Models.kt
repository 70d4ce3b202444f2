/*
 * Shared helpers for BigDecimal money math, random UUID ids and zone lookup from settings.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.time.ZoneId
import java.util.UUID

val MC: MathContext = MathContext.DECIMAL128

fun Int.bd(): BigDecimal = BigDecimal(this)
fun Long.bd(): BigDecimal = BigDecimal(this)
fun String.bd(): BigDecimal = BigDecimal(this)
@JvmName("bdOf") fun bd(v: Int): BigDecimal = v.bd()
@JvmName("bdOf") fun bd(v: Long): BigDecimal = v.bd()
@JvmName("bdOf") fun bd(v: String): BigDecimal = v.bd()
/**
 * divide with MC rounds to 34 digits instead of throwing on endless results such as 1/3, though
 * division by zero still throws.
 */
fun BigDecimal.divSafe(other: BigDecimal): BigDecimal = divide(other, MC)
@JvmName("divSafeOf") fun divSafe(a: BigDecimal, b: BigDecimal): BigDecimal = a.divSafe(b)

fun newId(): String = UUID.randomUUID().toString()

// The settings' time zone, or null when unset or not a valid zone id.
fun AppSettings.zoneOrNull(): ZoneId? {
    val name = timeZone ?: return null
    return runCatching { ZoneId.of(name) }.getOrNull()
}

/**
 * Ties go to the even neighbour: 2.345 becomes 2.34 and 2.355 becomes 2.36 at scale 2.
 */
fun BigDecimal.roundedScale(scale: Int): BigDecimal =
    setScale(scale, RoundingMode.HALF_EVEN)
