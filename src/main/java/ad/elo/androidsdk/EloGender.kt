/*
 * Pairs each gender option with the lowercase string held in rawValue.
 */
package ad.elo.androidsdk

public enum class EloGender(public val rawValue: String) {
    MALE("male"),
    FEMALE("female"),
    OTHER("other"),
}
