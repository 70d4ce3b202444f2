/*
 * Holds one imported message as editable fields and works out from them whether, and what, it will
 * save. Readability feeds willSave, willSave gates problem, and savesSomething joins a
 * problem-free save with the fee-only case for skipped rows. Every check is a getter, so each
 * reflects the current field values.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal

/**
 * One message in the import screen. The parse fills the fields in, and the person
 * reading the screen can change them before anything is saved.
 */
data class SmsDraft(
    val id: String = newId(),
    val raw: String,
    val parsed: ParsedSms?,
    /** Shown when [parsed] is null */
    val unreadableReason: String?,

    val title: String,
    /**
     * Null when the amount was not found in the message. A draft without a positive
     * amount cannot be saved; the screen asks for an amount instead.
     */
    val amount: BigDecimal?,
    /**
     * Millis the entry is dated, read from the message. Null leaves the row needing a
     * date, which blocks saving it.
     */
    val date: Long?,
    val categoryID: String,
    val saveAs: SmsSaveAs,

    /** Whether the fee is booked along with the draft */
    val includeFee: Boolean = true,
    val keepOriginal: Boolean = false,

    /** A transaction already matches this message */
    val duplicate: Boolean = false,
    /** A bill it looks paid against */
    val billMatchID: String? = null,
    val recordAsBillPayment: Boolean = false,

    /** Filled in by hand rather than by a parser. */
    val manual: Boolean = false,
) {
    /** Nothing was parsed and the draft was not filled in by hand */
    val isUnreadable: Boolean get() = parsed == null && !manual
    /** The parsed fee, only when it is positive */
    val fee: BigDecimal? get() = parsed?.fee?.takeIf { it.signum() > 0 }
    /**
     * A manual draft counts as readable even with parsed null, so only SKIP or an unread, unfilled
     * message stops it saving.
     */
    val willSave: Boolean get() = !isUnreadable && saveAs != SmsSaveAs.SKIP

    /**
     * A skipped row that still books its fee: it is not a duplicate, the fee is
     * included and positive, and the date is known.
     */
    val savesFeeOnly: Boolean
        get() = !isUnreadable && saveAs == SmsSaveAs.SKIP && !duplicate &&
            includeFee && fee != null && date != null
    /**
     * Why a draft that would be saved cannot be saved yet, or null when nothing is
     * missing.
     */
    val problem: String?
        get() = when {
            // Rows that will not save never report a problem, so skipped or unreadable rows do not
            // block saving.
            !willSave -> null
            title.isBlank() -> "Add a name"
            // Zero counts as missing too: an amount of 0.00 has signum 0 and gets this message.
            amount == null || amount.signum() <= 0 -> "Add an amount"
            // The date is checked last, so a row with a blank title and no date shows "Add a name"
            // first.
            date == null -> "Date not found. Set the date"
            else -> null
        }

    /** True when the draft saves itself without a problem, or saves only its fee. */
    val savesSomething: Boolean get() = (willSave && problem == null) || savesFeeOnly
}
