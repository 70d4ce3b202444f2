package app.ixverix.da780bj88em3tbvi3ddwc.data

/** Result of trying to read an SMS — either fully parsed or kept unreadable. */
sealed interface SmsReadResult {
    /** The raw SMS body. */
    val raw: String

    /** A fully-read transaction message. */
    data class Read(val sms: ParsedSms) : SmsReadResult {
        override val raw: String get() = sms.rawMessage
    }

    /** A message we couldn't fully read, with the reason why. */
    data class Unreadable(
        override val raw: String,
        val reason: String,
    ) : SmsReadResult
}
