/*
 * Tags where a reading came from; each label is the text shown for that source.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/**
 * What produced a reading, with a label describing it.
 */
enum class ReadSource(val label: String) {
    PHONE("Read on this phone"),

    AI("Read with AI"),

    /** Nothing could be read. */
    NONE("Not read"),
}
