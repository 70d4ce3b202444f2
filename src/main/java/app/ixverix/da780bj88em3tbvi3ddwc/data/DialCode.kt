/*
 * Holds one country dialing entry: ISO code, dial prefix, name and flag.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

data class DialCode(val iso: String, val code: String, val country: String, val flag: String)
