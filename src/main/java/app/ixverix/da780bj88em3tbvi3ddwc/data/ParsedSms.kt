/*
 * One message SmsParser could read: where it came from, what kind of money movement it reports,
 * the amount, and what else the text named (counterparty, paybill account, reference, date, fee,
 * balance), with the message itself.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal

data class ParsedSms(
    val source: SmsSource,
    val kind: SmsKind,
    val amount: BigDecimal,
    val counterparty: String?,
    /** The paybill account number, when the message gives one. */
    val accountRef: String? = null,
    val reference: String?,
    /** Millis the message says the money moved, or null when it names no date. */
    val occurredAt: Long?,
    val fee: BigDecimal?,
    val balance: BigDecimal?,
    val rawMessage: String,
)
