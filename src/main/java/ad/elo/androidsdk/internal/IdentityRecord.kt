package ad.elo.androidsdk.internal

/**
 * The persisted identity: the host-supplied user identifier plus the optional
 * PII fields. Fully optional — an empty record (all fields `null`) means "no
 * identity set yet".
 */
internal data class IdentityRecord(
    val userIdentifier: String? = null,
    val age: Int? = null,
    val gender: String? = null,
    val email: String? = null,
    val phone: String? = null,
) {
    /** True when nothing is set — used to decide whether to clear storage. */
    val isEmpty: Boolean
        get() =
            userIdentifier == null &&
                age == null &&
                gender == null &&
                email == null &&
                phone == null
}
