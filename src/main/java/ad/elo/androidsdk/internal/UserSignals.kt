package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Serialized user signals. Gender holds the raw value of the chosen
 * gender; email and phone are the stored optional values.
 */
@JsonClass(generateAdapter = true)
internal data class UserSignals(
    @Json(name = "age") val age: Int? = null,
    @Json(name = "gender") val gender: String? = null,
    @Json(name = "email") val email: String? = null,
    @Json(name = "phone") val phone: String? = null,
)
