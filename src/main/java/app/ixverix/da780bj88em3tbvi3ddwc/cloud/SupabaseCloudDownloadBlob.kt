/*
 * Extends SupabaseCloud to fetch a URL with the caller's client, returning the response unparsed.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse

// Скачивает блоб GET-запросом по URL с заголовком apikey.
internal suspend fun SupabaseCloud.downloadBlob(http: HttpClient, url: String): HttpResponse {
    return http.prepareGet(url) {
        // The key comes from the SupabaseCloud receiver, not a parameter.
        header("apikey", anonKey)
    }.execute()
}
