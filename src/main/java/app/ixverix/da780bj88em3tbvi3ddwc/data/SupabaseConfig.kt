/*
 * Reads the Supabase URL and anon key from JVM system properties on each access.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/** The Supabase endpoint + anon key. */
object SupabaseConfig {
    const val DEFAULT_URL = "https://demo-project.supabase.example"

    val url: String
        get() = System.getProperty("supabase.url", DEFAULT_URL).trimEnd('/')

    val anonKey: String get() = System.getProperty("supabase.anonKey", "")
}
