/*
 * Maps the public user-data model onto the shared identity record and back. Writes go through
 * IdentityStore.update with apply, which always rewrites all four user fields at once. Reads
 * rebuild the model from the record, return null when nothing is stored, and currentSignals
 * reshapes that result for serialization.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.EloGender
import ad.elo.androidsdk.EloUserData

/**
 * Storage for [EloUserData]. Converts between the public data model
 * ([EloUserData]) and the persisted per-field [IdentityRecord].
 */
internal object UserData {

    /**
     * Store or clear the user signals. `null` clears the signals; blank fields
     * are treated as missing and do not enter the store.
     */
    fun set(data: EloUserData?) {
        IdentityStore.update { apply(data, it) }
    }

    /** Return a new record with the user-data fields written in. */
    fun apply(data: EloUserData?, record: IdentityRecord): IdentityRecord {
        // storable returns null both for a null input and for one with no usable field, so every
        // field becomes null; a field left out of the input is cleared, not kept, so passing only
        // an email also clears a stored age.
        val stored = data?.storable()
        return record.copy(
            age = stored?.age,
            gender = stored?.gender?.rawValue,
            email = stored?.email,
            phone = stored?.phone,
        )
    }

    /** The stored user signals, or `null` when none have been stored. */
    fun current(): EloUserData? {
        val record = IdentityStore.current()
        // A stored gender whose raw value matches no EloGender entry maps to null, so a record
        // holding only such a gender reads back as no data.
        val data = EloUserData(
            age = record.age,
            gender = record.gender?.let { raw -> EloGender.entries.firstOrNull { it.rawValue == raw } },
            email = record.email,
            phone = record.phone,
        )
        return data.takeIf { it.age != null || it.gender != null || it.email != null || it.phone != null }
    }

    /** Stored user signals as [UserSignals], or `null` when none are stored. */
    fun currentSignals(): UserSignals? {
        val data = current() ?: return null
        return UserSignals(
            age = data.age,
            gender = data.gender?.rawValue,
            email = data.email,
            phone = data.phone,
        )
    }

    private fun EloUserData.storable(): EloUserData? {
        // Email and phone are trimmed, and a value that is empty after trimming counts as missing,
        // so whitespace alone is never stored.
        val clean = EloUserData(
            age = age,
            gender = gender,
            email = email?.trim()?.takeIf { it.isNotEmpty() },
            phone = phone?.trim()?.takeIf { it.isNotEmpty() },
        )
        return clean.takeIf { it.age != null || it.gender != null || it.email != null || it.phone != null }
    }
}
