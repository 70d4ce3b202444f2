package app.ixverix.da780bj88em3tbvi3ddwc.data

/** Supported phone dial codes. */
val DialCodes: List<DialCode> = listOf(
    DialCode("KE", "+254", "Kenya", "🇰🇪"),
    DialCode("UG", "+256", "Uganda", "🇺🇬"),
    DialCode("TZ", "+255", "Tanzania", "🇹🇿"),
    DialCode("RW", "+250", "Rwanda", "🇷🇼"),
    DialCode("ET", "+251", "Ethiopia", "🇪🇹"),
    DialCode("NG", "+234", "Nigeria", "🇳🇬"),
    DialCode("GH", "+233", "Ghana", "🇬🇭"),
    DialCode("ZA", "+27", "South Africa", "🇿🇦"),
    DialCode("AE", "+971", "UAE", "🇦🇪"),
    DialCode("GB", "+44", "United Kingdom", "🇬🇧"),
    DialCode("US", "+1", "United States", "🇺🇸"),
    DialCode("IN", "+91", "India", "🇮🇳"),
)
