/*
 * The arguments are swapped in compareTo, which gives descending order by paidOn.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/** Most recent first. */
internal class PaymentPaidOnDescComparator : Comparator<Payment> {
    override fun compare(a: Payment, b: Payment): Int = b.paidOn.compareTo(a.paidOn)
}
