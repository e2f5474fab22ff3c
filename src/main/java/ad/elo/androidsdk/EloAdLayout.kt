/*
 * Names the arrangements a sponsored-ad view can take.
 */
package ad.elo.androidsdk

public enum class EloAdLayout {
    CompactHorizontal,
}
