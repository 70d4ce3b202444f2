/*
 * True only above zero; zero at any scale counts as not positive.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal

val BigDecimal.isPositive: Boolean get() = signum() > 0
