package ad.elo.androidsdk.mediation.tracking

import ad.elo.androidsdk.EloAdLayout

/**
 * Customize how sponsored-ad views render.
 */
data class AdRenderOptions(
    val sponsoredLabel: String = "Ad",
    val cardBackgroundColor: Int? = null,
    val titleColor: Int? = null,
    val descriptionColor: Int? = null,
    val badgeColor: Int? = null,
    val borderColor: Int? = null,
    val borderWidthDp: Float? = null,
    val cornerRadiusDp: Float? = null,
    val primaryColor: Int? = null,
    val onPrimaryColor: Int? = null,
    val thumbnailBackgroundColor: Int? = null,
    val layout: EloAdLayout = EloAdLayout.CompactHorizontal,
    val callToActionBackgroundColor: Int? = null,
    val callToActionForegroundColor: Int? = null,
)
