/*
 * Pairs a possibly absent value with a confidence; none() gives a null value with NOT_FOUND.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/**
 * A value together with how sure we are of it.
 */
data class Read<out T>(
    val value: T?,
    val confidence: Confidence,
) {
    companion object {
        fun <T> none(): Read<T> = Read(null, Confidence.NOT_FOUND)
    }
}
