/*
 * Reads and writes UserSignals as a JSON object with the keys age, gender, email and phone,
 * passing each value to Moshi adapters for a nullable Int or String. fromJson records which keys
 * appeared in a bitmask. When all four keys appear it calls the primary constructor. Otherwise it
 * calls a defaults-aware constructor found by reflection and cached. toJson always writes all four
 * names in a fixed order.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class UserSignalsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<UserSignals>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
        "age",
        "gender",
        "email",
        "phone",
    )
    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "age")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "gender")

    @Volatile
    private var constructorRef: Constructor<UserSignals>? = null

    override fun toString(): String = "GeneratedJsonAdapter(UserSignals)"

    override fun fromJson(reader: JsonReader): UserSignals {
        var age: Int? = null
        var gender: String? = null
        var email: String? = null
        var phone: String? = null
        // All bits start set, and reading a key clears its bit: age is bit 0, gender bit 1, email
        // bit 2 and phone bit 3. For example, reading only age and email leaves 0xfffffffa.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    age = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    gender = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    email = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    phone = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                -1 -> {
                    // Unknown keys are skipped together with their values so the reader stays
                    // positioned at the next name.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // This equals 0xfffffff0 only when all four low bits were cleared, meaning every key was
        // present, even if its value was null, so no parameter needs its default.
        if (mask0 == 0xfffffff0.toInt()) {
            return UserSignals(
                age = age,
                gender = gender,
                email = email,
                phone = phone,
            )
        }
        // That constructor takes the mask and a marker after the four values, and each set bit
        // makes its parameter take its declared default. The volatile cache means concurrent first
        // calls may each look it up, but each stores an equivalent constructor.
        return (constructorRef ?: UserSignals::class.java.getDeclaredConstructor(
            Int::class.javaObjectType,
            String::class.java,
            String::class.java,
            String::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also { constructorRef = it }).newInstance(
            age,
            gender,
            email,
            phone,
            mask0,
            null,
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value: UserSignals?,
    ) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("age")
        nullableIntAdapter.toJson(writer, value.age)
        writer.name("gender")
        nullableStringAdapter.toJson(writer, value.gender)
        writer.name("email")
        nullableStringAdapter.toJson(writer, value.email)
        writer.name("phone")
        nullableStringAdapter.toJson(writer, value.phone)
        writer.endObject()
    }
}
