/*
 * Names why an ad request came back without an ad.
 */
package ad.elo.androidsdk

public enum class NoFillReason {
    NoInventory,
}
