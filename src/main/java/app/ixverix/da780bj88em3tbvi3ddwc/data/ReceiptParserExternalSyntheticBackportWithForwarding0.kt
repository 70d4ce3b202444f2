/*
 * Declares an empty class that has no members or behavior.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

class ReceiptParserExternalSyntheticBackportWithForwarding0
