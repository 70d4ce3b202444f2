package app.ixverix.da780bj88em3tbvi3ddwc.data

/** Where an SMS came from: a mobile money wallet, or an alert from a bank. */
enum class SmsSource(val label: String) {
    MPESA("M-Pesa"), AIRTEL("Airtel Money"), FULIZA("Fuliza"), MSHWARI("M-Shwari"),
    EQUITY("Equity Bank"), KCB("KCB"), NCBA("NCBA"), COOP("Co-op Bank"), BANK("Bank"),
}
