package ad.elo.androidsdk.mediation.adapters

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * One context object of the diagnostics ad request: its type and value.
 */
@JsonClass(generateAdapter = true)
internal data class DiagnosticsContextObject(
    @Json(name = "type") val type: String,
    @Json(name = "value") val value: String,
)
