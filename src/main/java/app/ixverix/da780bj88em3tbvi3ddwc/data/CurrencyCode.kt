/*
 * Seventeen currencies, each constant named by its three-letter code and carrying a full name.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/**
 * The field is named currencyName because Enum already defines a final name property that cannot
 * be redeclared.
 */
enum class CurrencyCode(val currencyName: String) {
    KES("Kenyan Shilling"), USD("US Dollar"), GBP("British Pound"), EUR("Euro"),
    UGX("Ugandan Shilling"), TZS("Tanzanian Shilling"), RWF("Rwandan Franc"),
    ZAR("South African Rand"), NGN("Nigerian Naira"), GHS("Ghanaian Cedi"),
    AED("UAE Dirham"), INR("Indian Rupee"), CAD("Canadian Dollar"),
    AUD("Australian Dollar"), JPY("Japanese Yen"), CHF("Swiss Franc"),
    CNY("Chinese Yuan")
}
