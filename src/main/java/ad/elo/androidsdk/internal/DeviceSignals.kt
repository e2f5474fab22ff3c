package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Serialized device signals: operating system, its version and the device model.
 */
@JsonClass(generateAdapter = true)
internal data class DeviceSignals(
    @Json(name = "os") val os: String? = null,
    @Json(name = "os_version") val osVersion: String? = null,
    @Json(name = "model") val model: String? = null,
)
