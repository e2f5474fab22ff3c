/*
 * Bundles optional user details; every field defaults to null, so any subset can be given.
 */
package ad.elo.androidsdk

public data class EloUserData(
    val age: Int? = null,
    val gender: EloGender? = null,
    val email: String? = null,
    val phone: String? = null,
)
