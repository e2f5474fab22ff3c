/*
 * Checks the JSON wire shape. UserSignals goes through plain Moshi, so its generated adapter must
 * be found. The diagnostics request payload goes through a Moshi with the reflective Kotlin
 * factory. Key names come from the @Json annotations, and null fields are left out on write.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.internal.ConsentSignals
import ad.elo.androidsdk.internal.DeviceSignals
import ad.elo.androidsdk.internal.UserSignals
import ad.elo.androidsdk.mediation.adapters.DiagnosticsAdRequestPayload
import ad.elo.androidsdk.mediation.adapters.DiagnosticsContextObject
import ad.elo.androidsdk.mediation.adapters.DiagnosticsMessage
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.junit.Assert.assertEquals
import org.junit.Test

class JsonTest {
    /** Plain Moshi: it fails unless it finds UserSignalsJsonAdapter by name. */
    private val userSignals = Moshi.Builder().build().adapter(UserSignals::class.java)
    /**
     * The request payload is built through KotlinJsonAdapterFactory, so the nested annotated
     * classes are serialized with the same Moshi instance.
     */
    private val requestBody = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        .adapter(DiagnosticsAdRequestPayload::class.java)

    @Test
    fun userSignalsReadAllFourKeysBack() {
        val json = """{"age":30,"gender":"female","email":"a@b.c","phone":"555"}"""
        assertEquals(UserSignals(30, "female", "a@b.c", "555"), userSignals.fromJson(json))
    }

    @Test
    fun userSignalsMissingKeysTakeDefaultsAndUnknownKeysAreSkipped() {
        // Unknown keys are skipped, whether they hold a nested object or an explicit null. Every
        // missing field takes its default.
        val json = """{"extra":{"nested":[1,2]},"email":"a@b.c","more":null}"""
        assertEquals(UserSignals(email = "a@b.c"), userSignals.fromJson(json))
    }

    @Test
    fun userSignalsWriteLeavesNullsOut() {
        // Only age and phone are set, so gender and email must not appear, not even as null.
        assertEquals("""{"age":30,"phone":"555"}""", userSignals.toJson(UserSignals(age = 30, phone = "555")))
    }

    @Test
    fun diagnosticsRequestBodyUsesAnnotatedKeysAndLeavesNullsOut() {
        val payload = DiagnosticsAdRequestPayload(
            publisherId = "pub",
            adUnitId = "unit",
            sessionId = "session",
            visitorId = "visitor",
            messageCount = 1,
            messages = listOf(DiagnosticsMessage(role = "user", content = "hi")),
            contextCount = 1,
            context = listOf(DiagnosticsContextObject(type = "url", value = "page")),
            displayPosition = "top",
            user = UserSignals(age = 30, gender = "male"),
        )
        // Expected keys appear in the order the payload lists them, with nested messages, context
        // and user objects in snake_case.
        assertEquals(
            """{"publisher_id":"pub","ad_unit_id":"unit","session_id":"session","visitor_id":"visitor",""" +
                """"message_count":1,"messages":[{"role":"user","content":"hi"}],"context_count":1,""" +
                """"context":[{"type":"url","value":"page"}],"display_position":"top",""" +
                """"user":{"age":30,"gender":"male"}}""",
            requestBody.toJson(payload),
        )
        // Nulls out the optional lists, the position and the user, and adds consent and device.
        // The expected JSON drops every null key while the counts stay.
        val signalsOnly = payload.copy(
            messages = null,
            context = null,
            displayPosition = null,
            consent = ConsentSignals(gdprApplies = true, tcString = "tc", usPrivacy = "1YNN"),
            device = DeviceSignals(os = "android", osVersion = "15", model = "Pixel"),
            user = null,
        )
        assertEquals(
            """{"publisher_id":"pub","ad_unit_id":"unit","session_id":"session","visitor_id":"visitor",""" +
                """"message_count":1,"context_count":1,""" +
                """"consent":{"gdpr_applies":true,"tc_string":"tc","us_privacy":"1YNN"},""" +
                """"device":{"os":"android","os_version":"15","model":"Pixel"}}""",
            requestBody.toJson(signalsOnly),
        )
    }
}
