/*
 * Defines how the identity coordinator reads, writes and erases one identity record, whichever
 * backend holds it.
 */
package ad.elo.androidsdk.internal

/**
 * Persistence port for the identity record, so the Keystore-backed storage
 * can be swapped for another implementation.
 *
 * `load` returns `null` when nothing is stored; `save` persists the record;
 * `clear` removes it entirely.
 */
internal interface IdentityStorage {
    fun load(): IdentityRecord?

    fun save(record: IdentityRecord)

    fun clear()
}
