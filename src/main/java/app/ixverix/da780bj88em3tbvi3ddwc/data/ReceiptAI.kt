/*
 * Turns a receipt photo into a ReceiptDraft by sending it to a hosted chat-completions endpoint.
 * read first checks connectivity with isOnline and shrinks the bitmap with jpegUnderBudget. It
 * then posts one request per entry in models until a reply yields a draft through parse. Any
 * failure along the way, from network errors to unparsable replies, moves on to the next model,
 * and only when all of them fail does read return a Failed result with the last message chosen.
 * parse needs no network and marks every field it reads for the user to check.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.addJsonObject
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate

/**
 * Reads a receipt image through a hosted model, as an alternative to reading
 * it on the phone.
 */
object ReceiptAI {
    /** Longest side and JPEG quality, tried in order until the image fits
     * [BUDGET]. */
    private val ladder: List<Pair<Int, Int>> = listOf(
        1280 to 82,
        1024 to 78,
        832 to 74,
        640 to 70,
        512 to 65,
    )

    /**
     * Upper limit in bytes for the encoded JPEG. Base64 in the request makes the sent text about a
     * third larger, so roughly 4,000,000 characters.
     */
    private const val BUDGET = 3_000_000

    /**
     * Asks for a fixed JSON shape whose keys match what parse reads: merchant, date, total,
     * currency, and items with description and amount.
     */
    private const val PROMPT =
        "You read a single shopping receipt or invoice image. Reply with JSON " +
        "only, no prose:\n" +
        "{\"merchant\": string|null, \"date\": \"YYYY-MM-DD\"|null, " +
        "\"total\": number|null, \"currency\": \"ISO 4217 code\"|null, " +
        "\"items\": [{\"description\": string, \"amount\": number}]}\n" +
        "Rules: copy only what is printed. Use null for anything you can't " +
        "read clearly. Never guess a currency from the country or language; " +
        "only use one that is printed (KSh or Ksh means KES). The total is " +
        "the final amount payable, not the subtotal or tax."

    /**
     * Primary first; the next model is tried when one gives no usable answer.
     */
    private val models = listOf(
        "google/gemini-3.5-flash-lite",
        "google/gemini-2.5-flash",
    )

    /**
     * Reports whether the active network claims internet capability; it does not test that the
     * host is reachable. Any exception from the system service is caught and read as offline.
     */
    @Suppress("DEPRECATION")
    fun isOnline(context: Context): Boolean =
        runCatching {
            val cm = context.getSystemService(ConnectivityManager::class.java)
                ?: return false
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }.getOrElse { false }

    /**
     * Walks ladder from largest to smallest and returns the first encoding at or under BUDGET, or
     * null when even 512 px at quality 65 is too big. For example, a 4000×3000 photo at the first
     * step gets scale 1280/4000 = 0.32, so it becomes 1280×960.
     */
    private fun jpegUnderBudget(src: Bitmap): ByteArray? {
        for ((maxSide, quality) in ladder) {
            val scale =
                minOf(1f, maxSide.toFloat() / maxOf(src.width, src.height))
            // An image already within maxSide keeps scale 1 and is compressed as is, with only the
            // quality dropping between steps.
            val small = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    src,
                    (src.width * scale).toInt().coerceAtLeast(1),
                    (src.height * scale).toInt().coerceAtLeast(1),
                    true,
                )
            } else {
                src
            }
            val bytes = ByteArrayOutputStream().also {
                small.compress(Bitmap.CompressFormat.JPEG, quality, it)
            }
            // Only the scaled copy is recycled; src belongs to the caller and stays usable.
            if (small !== src) small.recycle()
            if (bytes.size() <= BUDGET) return bytes.toByteArray()
        }
        return null
    }

    /** Downscales `page` itself before sending it. */
    suspend fun read(context: Context, page: Bitmap): AIReadResult =
        withContext(Dispatchers.IO) {
            // Checked before any encoding, so an offline phone fails at once with OFFLINE.
            if (!isOnline(context)) return@withContext AIReadResult.Failed(OFFLINE)
            val key = System.getProperty("ai.key", "")
            if (key.isBlank()) {
                return@withContext AIReadResult.Failed(
                    "Read with AI isn't set up in this build. Reading on the " +
                    "phone still works.",
                )
            }
            // The JPEG and its data URI are built once and reused for every model.
            val jpeg = jpegUnderBudget(page)
                ?: return@withContext AIReadResult.Failed(
                    "This receipt image is too large to send. Try a closer " +
                    "photo.",
                )
            val dataUri =
                "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP)
            val base = System.getProperty("ai.url", "https://toolkit.rork.com").trimEnd('/')
            // Starts as the generic message. A 429 or 413 from any model replaces it and it is
            // never reset, so the last such status decides what read reports if every model fails.
            var failMessage = "Read with AI didn't answer. Try again, or fill in " +
                "the values yourself."
            for (model in models) {
                val body = buildJsonObject {
                    put("model", model)
                    // Temperature 0 asks for the least varied output, and the json_object response
                    // format asks for a JSON object reply.
                    put("temperature", 0)
                    putJsonObject("response_format") { put("type", "json_object") }
                    putJsonArray("messages") {
                        addJsonObject {
                            put("role", "user")
                            putJsonArray("content") {
                                addJsonObject {
                                    put("type", "text")
                                    put("text", PROMPT)
                                }
                                addJsonObject {
                                    put("type", "image_url")
                                    putJsonObject("image_url") {
                                        put("url", dataUri)
                                    }
                                }
                            }
                        }
                    }
                }.toString()
                // Timeouts, I/O errors and non-2xx statuses all end as null here, which moves on
                // to the next model.
                val raw = runCatching {
                    val conn = URL("$base/v2/vercel/v1/chat/completions")
                        .openConnection() as HttpURLConnection
                    try {
                        conn.requestMethod = "POST"
                        conn.connectTimeout = 15_000
                        conn.readTimeout = 60_000
                        conn.doOutput = true
                        conn.setRequestProperty("Content-Type", "application/json")
                        conn.setRequestProperty("Authorization", "Bearer $key")
                        conn.outputStream.use { it.write(body.toByteArray()) }
                        val code = conn.responseCode
                        if (code !in 200..299) {
                            // The error body is not read; only the status
                            // code picks the message.
                            conn.errorStream?.close()
                            when (code) {
                                429 -> failMessage =
                                    "Read with AI is busy. Try again in a minute."
                                413 -> failMessage =
                                    "This receipt image is too large to send. " +
                                    "Try a closer photo."
                            }
                            null
                        } else {
                            conn.inputStream.bufferedReader().use { it.readText() }
                        }
                    } finally {
                        // Runs in finally so the connection is released on success, on an error
                        // status and on an exception alike.
                        conn.disconnect()
                    }
                }.getOrNull() ?: continue
                // Takes choices[0].message.content. A missing key, an empty array or non-string
                // content throws inside runCatching and moves on to the next model.
                val content = runCatching {
                    json.parseToJsonElement(raw).jsonObject["choices"]!!
                        .jsonArray[0].jsonObject["message"]!!
                        .jsonObject["content"]!!
                        .jsonPrimitive.content
                }.getOrNull() ?: continue
                // Only a reply that parse accepts ends the loop; a null draft tries the next
                // model.
                parse(content)?.let {
                    return@withContext AIReadResult.Ok(it)
                }
            }
            AIReadResult.Failed(failMessage)
        }

    /**
     * Reads the outermost JSON object in [content]; any field that can't be
     * read becomes empty.
     */
    fun parse(content: String): ReceiptDraft? {
        // Slicing from the first '{' to the last '}' drops prose or code fences around the object,
        // so ```json {…} ``` keeps just {…}.
        val s = content.indexOf('{')
        val e = content.lastIndexOf('}')
        if (s < 0 || e <= s) return null
        val obj = runCatching {
            json.parseToJsonElement(content.substring(s, e + 1)).jsonObject
        }.getOrNull() ?: return null

        // Gives the text of a primitive field, trimmed. Blank text or the literal word null
        // becomes null, and a number primitive comes back as its text.
        fun str(key: String): String? {
            val p = obj[key] as? JsonPrimitive ?: return null
            val v = p.contentOrNull?.trim() ?: return null
            return v.takeIf { it.isNotEmpty() && it != "null" }
        }

        // Accepts numbers or numeric strings and drops thousands commas, so "1,250.50" becomes
        // 1250.50. Zero, negatives and anything BigDecimal rejects become null.
        fun num(o: JsonElement?): BigDecimal? {
            val p = o as? JsonPrimitive ?: return null
            val v = p.contentOrNull?.replace(",", "") ?: return null
            return runCatching { BigDecimal(v) }.getOrNull()
                ?.takeIf { it.signum() > 0 }
        }

        // Merchant names are cut to 60 characters.
        val merchant = str("merchant")?.take(60)
        // An unreadable or impossible date ("2025-07-", "2025-02-30") becomes
        // null.
        val date = str("date")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val total = num(obj["total"])
        // Uppercasing lets "kes" match as "KES" against CurrencyCode entry names; a code with no
        // matching entry becomes null.
        val currency = str("currency")?.uppercase()
            ?.let { code -> CurrencyCode.entries.firstOrNull { it.name == code } }
        // An item needs an object with a non-blank description and a positive amount, or it is
        // dropped. At most 30 surviving items are kept, in reply order.
        val items = (obj["items"] as? JsonArray).orEmpty().mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val d = (o["description"] as? JsonPrimitive)?.contentOrNull
                ?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val a = num(o["amount"]) ?: return@mapNotNull null
            ReceiptItem(d.take(60), a)
        }.take(30)

        // Every value read from the reply is marked CHECK, and absent values become Read.none().
        // Items carry no confidence.
        fun <T : Any> check(v: T?): Read<T> =
            if (v == null) Read.none() else Read(v, Confidence.CHECK)

        return ReceiptDraft(
            check(merchant),
            check(date),
            check(total),
            check(currency),
            items,
            ReadSource.AI,
        )
    }

    /**
     * Lenient parsing lets parseToJsonElement accept loosely formed JSON such as unquoted strings.
     * The same instance parses both the response envelope and the model's content.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Returned by read when isOnline reports no connection. Because it is public, other code can
     * show the same text.
     */
    const val OFFLINE: String =
        "Read with AI needs an internet connection. Reading on the phone " +
        "still works offline."
}
