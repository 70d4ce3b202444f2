/*
 * Three confidence levels, each holding the label text passed to its constructor.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

enum class Confidence(val label: String) {
    CONFIDENT("Confident"),
    CHECK("Check this"),
    NOT_FOUND("Not found"),
}
