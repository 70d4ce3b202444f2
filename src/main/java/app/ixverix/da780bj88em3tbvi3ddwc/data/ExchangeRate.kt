/*
 * Serializable record of one currency's value against a fixed pivot, with a last-update timestamp.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal

import kotlinx.serialization.Serializable

@Serializable
data class ExchangeRate(
  /** The currency this rate prices. */
  val currency: CurrencyCode,
  /** Rate of [currency] against the pivot currency ([PIVOT]). */
  @Serializable(BigDecimalSerializer::class)
  val pivotValue: BigDecimal,
  val updatedAt: Long,
) {
  /**
   * PIVOT lives in the companion, so it is shared by all rates and never serialized.
   */
  companion object {
    /** The pivot currency every rate is expressed against. */
    val PIVOT: CurrencyCode = CurrencyCode.KES
  }
}
