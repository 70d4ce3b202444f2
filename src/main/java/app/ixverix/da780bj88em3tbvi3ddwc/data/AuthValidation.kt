/*
 * Validators return null when input is acceptable and a user-facing error message otherwise, while
 * the phone, password-strength and masking helpers normalise or obscure values for display.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/** Signup/login validation + formatting helpers. */
object AuthValidation {
    fun name(v: String): String? = if (v.trim().length >= 2) null else "Enter your full name"

    private val emailRegex = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")
    fun email(v: String): String? = if (emailRegex.matches(v.trim())) null else "Enter a valid email address"

    /**
     * Keeps only digits and then strips leading zeros, so "(012) 345-6789" becomes "123456789".
     */
    fun phoneDigits(v: String): String = v.filter(Char::isDigit).trimStart('0')
    fun phone(v: String): String? {
        val d = phoneDigits(v)
        return if (d.length in 7..12) null else "Enter a valid phone number"
    }

    /**
     * Appends the normalised local digits to dial.code, so a leading zero in the local number is
     * dropped.
     */
    fun e164(dial: DialCode, local: String): String = dial.code + phoneDigits(local)

    /** Password strength score 0..4. */
    fun strength(p: String): Int {
        // Adds one point each for length of at least 8, letters plus digits, mixed case, and
        // length of at least 12 or any symbol; "abc12345" scores 2.
        var s = 0
        if (p.length >= 8) s++
        if (p.any(Char::isLetter) && p.any(Char::isDigit)) s++
        if (p.any { it.isUpperCase() } && p.any { it.isLowerCase() }) s++
        if (p.length >= 12 || p.any { !it.isLetterOrDigit() }) s++
        return s
    }
    fun password(p: String): String? = when {
        p.length < 8 -> "Use at least 8 characters"
        !(p.any(Char::isLetter) && p.any(Char::isDigit)) -> "Mix letters and numbers"
        else -> null
    }

    fun maskEmail(e: String): String {
        val at = e.indexOf('@'); if (at <= 1) return e
        return e.first() + "•".repeat((at - 1).coerceAtMost(5)) + e.substring(at)
    }
    fun maskPhone(p: String): String {
        // Shows everything except the last seven characters, plus the last three, so
        // "+15551234567" becomes "+1555 ••• 567".
        if (p.length <= 7) return p
        val head = p.take(p.length - 7); val tail = p.takeLast(3)
        return "$head ••• $tail"
    }
}
