/*
 * Resolves the visitor id. A user identifier stored in IdentityStore wins. Otherwise the result is
 * an anonymous id, "anon_" followed by a random UUID, persisted in SharedPreferences.
 * setUserIdentifier validates input through resolveUserIdentifier before touching the store.
 */
package ad.elo.androidsdk.internal

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object VisitorId {

    /**
     * Return the visitor id — anonymous or, when set, user-provided.
     * Reads SharedPreferences on the IO dispatcher because the first
     * access creates and persists a value.
     */
    suspend fun get(context: Context): String? {
        // The anonymous id is read or created even when an override exists, so one is persisted
        // from the first call onward.
        val anonymous = withContext(Dispatchers.IO) {
            getStoredOrCreate(context)
        }
        return currentUserIdentifier() ?: anonymous
    }

    /**
     * Override the visitor id with the given [identifier]. Pass `null`
     * or a blank string to clear.
     *
     * Identifiers longer than [MAX_USER_IDENTIFIER_LENGTH] code points are
     * logged and ignored.
     */
    fun setUserIdentifier(identifier: String?) {
        val resolved = resolveUserIdentifier(identifier) ?: return
        IdentityStore.update { it.copy(userIdentifier = resolved.value) }
    }

    /**
     * A wrapper holding null means clear the override, while a null wrapper means reject and leave
     * the store untouched; a bare String? could not tell these apart.
     */
    @JvmInline
    internal value class ResolvedUserIdentifier(val value: String?)

    fun resolveUserIdentifier(identifier: String?): ResolvedUserIdentifier? {
        val trimmed = identifier?.trim()
        if (trimmed.isNullOrEmpty()) return ResolvedUserIdentifier(null)

        /**
         * Length is counted in code points, so a character outside the Basic Multilingual Plane
         * counts once: 256 such characters, which take 512 chars, still pass.
         */
        val length = trimmed.codePointCount(0, trimmed.length)
        if (length > MAX_USER_IDENTIFIER_LENGTH) {
            EloLogger.warn(
                "Elo.setUserIdentifier ignored: identifier is $length characters, " +
                    "the maximum is $MAX_USER_IDENTIFIER_LENGTH.",
            )
            return null
        }
        return ResolvedUserIdentifier(trimmed)
    }

    /**
     * The current override, or `null` when one is not set.
     */
    fun currentUserIdentifier(): String? = IdentityStore.current().userIdentifier

    /**
     * Return the stored anonymous visitor id, or create and persist a new
     * one when no valid id is stored.
     */
    internal fun getStoredOrCreate(context: Context): String {
        val prefs = context.applicationContext
            .getSharedPreferences("growl_sdk_prefs", Context.MODE_PRIVATE)
        val existing = prefs.getString("visitor_id", null)
        // A stored value without the prefix, or whose remainder fails UUID parsing, is replaced
        // with a new id rather than returned.
        if (existing != null && isAnonymousVisitorId(existing)) return existing
        val id = "anon_${UUID.randomUUID()}"
        prefs.edit().putString("visitor_id", id).apply()
        return id
    }

    private fun isAnonymousVisitorId(value: String): Boolean {
        if (!value.startsWith("anon_")) return false
        return runCatching { UUID.fromString(value.removePrefix("anon_")) }.isSuccess
    }

    const val MAX_USER_IDENTIFIER_LENGTH = 256
}
