package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Serialized consent signals: whether GDPR applies, the TCF consent string
 * and the US privacy string.
 */
@JsonClass(generateAdapter = true)
internal data class ConsentSignals(
    @Json(name = "gdpr_applies") val gdprApplies: Boolean? = null,
    @Json(name = "tc_string") val tcString: String? = null,
    @Json(name = "us_privacy") val usPrivacy: String? = null,
)
