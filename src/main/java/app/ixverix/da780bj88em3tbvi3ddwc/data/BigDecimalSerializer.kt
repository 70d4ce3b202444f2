/*
 * A kotlinx.serialization serializer that stores BigDecimal values as strings, so precision and
 * scale never pass through a floating-point number.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Serializes BigDecimal as its plain string form. */
object BigDecimalSerializer : KSerializer<BigDecimal> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("BigDecimal", PrimitiveKind.STRING)

    /**
     * toPlainString avoids exponent notation, so 1E+3 is written as "1000".
     */
    override fun serialize(encoder: Encoder, value: BigDecimal) =
        encoder.encodeString(value.toPlainString())

    /**
     * A string that is not numeric throws NumberFormatException.
     */
    override fun deserialize(decoder: Decoder): BigDecimal =
        BigDecimal(decoder.decodeString())
}
