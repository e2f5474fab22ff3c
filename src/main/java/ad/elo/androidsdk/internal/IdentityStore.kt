/*
 * Keeps one identity record per process behind a single lock, and storage can be attached after
 * startup. Reads go through a cache that is filled lazily. Each update replaces the cache, marks
 * the process as having set an identity and writes to storage if one is attached. That mark
 * decides, on attach, whether the in-memory record overwrites storage or storage refills the
 * cache.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.EloUserData

import android.content.Context

/**
 * Coordinates the process-wide identity record. Updates made before storage
 * is attached are kept in an in-memory cache and written once storage
 * attaches; without a prior update, reads fall back to storage and yield an
 * empty record when nothing is stored.
 */
internal object IdentityStore {
    private val lock = Any()
    private var storage: IdentityStorage? = null
    private var cached: IdentityRecord? = null
    /**
     * Only update sets this and only the test reset clears it. It lets attach tell a real change
     * made in this process from a cache that was filled by a read before storage existed.
     */
    private var setThisProcess = false

    /** Wires up the Keystore-backed storage. */
    fun attach(context: Context) {
        attach(KeystoreIdentityStorage(context))
    }

    /**
     * Wires an explicit [replacement] storage. If an update was made in this
     * process before the call, the cached record is written to it; otherwise
     * the cache is reloaded from it (an empty record on failure or when
     * nothing is stored).
     */
    fun attach(replacement: IdentityStorage) {
        synchronized(lock) {
            storage = replacement
            val pending = cached
            if (setThisProcess && pending != null) {
                try {
                    // An empty record clears storage instead of saving all nulls, so a later load
                    // returns null and readers rebuild an empty record.
                    if (pending.isEmpty) replacement.clear() else replacement.save(pending)
                } catch (error: Throwable) {
                    EloLogger.warn("Elo could not persist identity: ${error.message}")
                }
            } else {
                // Any failure or absent value becomes an empty record, so the cache is never null
                // after attach.
                cached = try {
                    replacement.load()
                } catch (error: Throwable) {
                    null
                } ?: IdentityRecord()
            }
        }
    }

    fun current(): IdentityRecord = synchronized(lock) { loadedLocked() }

    fun update(mutate: (IdentityRecord) -> IdentityRecord) {
        synchronized(lock) {
            // mutate runs under the lock, so concurrent updates are applied one after another,
            // each to the previous result.
            val next = mutate(loadedLocked())
            cached = next
            setThisProcess = true
            storage?.let { store ->
                try {
                    if (next.isEmpty) store.clear() else store.save(next)
                } catch (error: Throwable) {
                    EloLogger.warn("Elo could not persist identity: ${error.message}")
                }
            }
        }
    }

    /**
     * Resolves [userIdentifier] and applies [userData] to the record; an
     * unresolved identifier leaves the stored one unchanged.
     */
    fun setIdentity(userIdentifier: String?, userData: EloUserData?) {
        // The identifier is resolved before the lock is taken. A null result keeps the record's
        // current identifier, and only the user-data step changes the record.
        val validated = VisitorId.resolveUserIdentifier(userIdentifier)
        update { record ->
            val withIdentifier =
                if (validated == null) record else record.copy(userIdentifier = validated.value)
            UserData.apply(userData, withIdentifier)
        }
    }

    private fun loadedLocked(): IdentityRecord {
        // With no storage attached this caches an empty record. A later attach replaces it,
        // provided no update has happened.
        cached?.let { return it }
        val fresh = storage?.load() ?: IdentityRecord()
        cached = fresh
        return fresh
    }

    /** Test hook: drop storage + cache so a fresh in-memory store can be attached. */
    fun resetForTesting() {
        synchronized(lock) {
            storage = null
            cached = null
            setThisProcess = false
        }
    }
}
