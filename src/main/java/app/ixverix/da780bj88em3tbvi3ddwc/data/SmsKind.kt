/*
 * Lists the money movements a parsed message can report, each with a display label and a flag for
 * money coming in; SmsImport bases titles, categories and the choice between income and expense on
 * both.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/** The kind of money movement a message reports. */
enum class SmsKind(val label: String, val moneyIn: Boolean) {
    SENT("Sent", false),
    RECEIVED("Received", true),
    PAYBILL("Paybill", false),
    TILL("Buy Goods", false),
    WITHDRAW("Cash withdrawal", false),
    AIRTIME("Airtime", false),
    PAYMENT("Payment", false),
    BANK_DEBIT("Debit", false),
    BANK_CREDIT("Credit", true),
    /**
     * Counted as money in, yet isLoanOrTransfer keeps it from being saved as income.
     */
    LOAN("Loan received", true),
    LOAN_REPAYMENT("Loan repayment", false),
    SAVINGS_IN("From savings", true),
    SAVINGS_OUT("To savings", false);

    /** Loan and savings moves; they are neither income nor spending. */
    val isLoanOrTransfer: Boolean
        get() = this in setOf(LOAN, LOAN_REPAYMENT, SAVINGS_IN, SAVINGS_OUT)
}
