package ad.elo.androidsdk.mediation.adapters

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * One message of the diagnostics ad request: who said it and what was said.
 */
@JsonClass(generateAdapter = true)
internal data class DiagnosticsMessage(
    @Json(name = "role") val role: String,
    @Json(name = "content") val content: String,
)
