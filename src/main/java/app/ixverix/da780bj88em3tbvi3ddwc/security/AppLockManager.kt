package app.ixverix.da780bj88em3tbvi3ddwc.security

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.io.File

import kotlinx.serialization.json.Json

/**
 * Owns the app lock state and persists the lock config, including the failed-attempt counter and
 * the cooldown end, so they survive relaunch and process death.
 *
 * [locked] and [config] are Compose-observable state. Every check result is written back to
 * [config] and, when a codec is bound, to an encrypted per-account file.
 */
class AppLockManager(
    /** Directory used for the encrypted config file. */
    private val dir: File,
) {
    private var externalGraceMs: Long = 0
    private var backgroundedAt: Long? = null
    var promptOpen: Boolean = false            // while set, background/foreground events are ignored

    /** The lock cover is up. */
    var locked by mutableStateOf(false)
        private set
    var config by mutableStateOf(LockConfig())
        private set

    private var file: File? = null
    private var codec: TextCodec? = null
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Binds the account-specific lock config file, read through the codec from [codecFor], and loads
     * it into [config]. A null account clears the binding and unlocks; a null codec reads defaults.
     *
     * Rebinding resets the background timestamp.
     */
    fun bind(accountID: String?, codecFor: (String) -> TextCodec?) {
        backgroundedAt = null
        if (accountID == null) {
            file = null
            codec = null
            config = LockConfig()
            locked = false
            return
        }
        val resolved = codecFor(accountID)
        codec = resolved
        file = File(dir, "${Sealed.tag(accountID)}.enc")
        var unreadable = false
        config = try {
            file?.let { f ->
                if (f.exists() && resolved != null) json.decodeFromString(LockConfig.serializer(), resolved.read(f)) else null
            } ?: LockConfig()
        } catch (_: Throwable) { unreadable = true; file = null; LockConfig() }   // unreadable config ⇒ defaults in memory, stored file left untouched, lock up
        locked = config.enabled || unreadable
    }

    private fun persist(next: LockConfig) {
        config = next
        val f = file ?: return
        try { codec?.write(f, json.encodeToString(LockConfig.serializer(), next)) } catch (_: Throwable) { /* unreadable next time ⇒ locked with defaults */ }
    }

    /** Applies a config change and writes it. Use this instead of touching [config]. */
    fun update(transform: (LockConfig) -> LockConfig) = persist(transform(config))

    fun onBackground(now: Long) {
        if (promptOpen) return
        backgroundedAt = now
    }

    fun onForeground(now: Long) {
        if (promptOpen) return
        if (PinPolicy.locksOnReturn(config, backgroundedAt, now, externalGraceMs)) locked = true
        backgroundedAt = null
        externalGraceMs = 0
    }

    /** Call when opening another app, so returning within the grace does not lock. */
    fun expectExternal(graceMs: Long = 300_000) { externalGraceMs = graceMs }

    /** User tapped the lock button. */
    fun lockNow() { if (config.enabled) locked = true }

    fun unlocked() { locked = false; backgroundedAt = null }

    /**
     * Checks a PIN and persists the resulting attempt count / cooldown. The caller may pass the
     * clock.
     */
    fun tryPin(pin: String, now: Long = System.currentTimeMillis()): PinResult {
        val expected = config.pin
        val (next, result) = PinPolicy.check(config, now) { expected != null && PinHasher.matches(pin, expected) }
        persist(next)
        if (result == PinResult.Correct) unlocked()
        return result
    }

    /** Account password verified: clears the attempt counter, cooldown and password requirement, then unlocks. */
    fun unlockedWithPassword() {
        persist(config.copy(failedPinAttempts = 0, pinLockedUntil = 0L, pinDisabled = false))
        unlocked()
    }
}
