/*
 * Encrypts the identity record as JSON with an AES-GCM key kept in Android Keystore and stores the
 * result as one string preference. save creates the key on first use and stores the cipher-chosen
 * IV and the ciphertext joined by a separator. load reverses those steps and turns any missing
 * piece or failure into null.
 */
package ad.elo.androidsdk.internal

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import org.json.JSONObject

/**
 * Stores the identity record encrypted with AES-GCM. The key is generated once
 * inside Android Keystore; the ciphertext and IV live in SharedPreferences.
 *
 * - SharedPreferences file: `elo_sdk_identity`
 * - Keystore alias: `elo_sdk_identity_key`
 *
 * The stored format is `base64(iv):base64(ciphertext)`. If decryption fails
 * or the key is missing, [load] returns `null`.
 */
internal class KeystoreIdentityStorage(
    context: Context,
) : IdentityStorage {
    private val appContext: Context = context.applicationContext

    /**
     * runCatching turns Base64, Keystore, JSON and GCM authentication failures, such as altered
     * ciphertext, into null.
     */
    override fun load(): IdentityRecord? = runCatching {
        val encoded = prefs().getString(KEY_RECORD, null) ?: return null
        val parts = encoded.split(SEPARATOR)
        // Base64 output never contains the separator, so a valid value splits into exactly two
        // parts.
        if (parts.size != 2) return null
        val iv = Base64.decode(parts[0], Base64.NO_WRAP)
        val ciphertext = Base64.decode(parts[1], Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // A missing key means the ciphertext cannot be read. load reports nothing stored instead
        // of creating a key.
        val key = existingKey() ?: return null
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        val plaintext = cipher.doFinal(ciphertext)
        decode(String(plaintext, Charsets.UTF_8))
    }.getOrNull()

    override fun save(record: IdentityRecord) {
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            val key = existingKey() ?: generateKey()
            // No IV is passed, so the cipher generates one. It is read from cipher.iv after
            // encryption and stored, because load needs it for GCMParameterSpec.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val plaintext = encode(record).toByteArray(Charsets.UTF_8)
            val ciphertext = cipher.doFinal(plaintext)
            val encoded =
                Base64.encodeToString(cipher.iv, Base64.NO_WRAP) +
                    SEPARATOR +
                    Base64.encodeToString(ciphertext, Base64.NO_WRAP)
            prefs().edit().putString(KEY_RECORD, encoded).apply()
        } catch (error: Throwable) {
            EloLogger.warn("Elo could not persist identity: ${error.message}")
        }
    }

    override fun clear() {
        runCatching {
            // Only the stored value is removed. The Keystore key stays and is reused by the next
            // save.
            prefs().edit().remove(KEY_RECORD).apply()
        }
    }

    private fun prefs(): SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun existingKey(): SecretKey? {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        // The cast yields null when the alias is absent or does not hold a secret key.
        return keyStore.getKey(KEY_ALIAS, null) as? SecretKey
    }

    private fun generateKey(): SecretKey {
        val generator =
            KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                KEYSTORE,
            )
        val spec =
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        generator.init(spec)
        return generator.generateKey()
    }

    private fun encode(record: IdentityRecord): String =
        JSONObject().apply {
            // Null fields are omitted, so decode finds no key and restores null.
            record.userIdentifier?.let { put("userIdentifier", it) }
            record.age?.let { put("age", it) }
            record.gender?.let { put("gender", it) }
            record.email?.let { put("email", it) }
            record.phone?.let { put("phone", it) }
        }.toString()

    private fun decode(json: String): IdentityRecord {
        val obj = JSONObject(json)
        return IdentityRecord(
            userIdentifier = obj.optStringOrNull("userIdentifier"),
            age = if (obj.has("age")) obj.optInt("age") else null,
            gender = obj.optStringOrNull("gender"),
            email = obj.optStringOrNull("email"),
            phone = obj.optStringOrNull("phone"),
        )
    }

    private fun JSONObject.optStringOrNull(key: String): String? =
        if (has(key) && !isNull(key)) optString(key) else null

    private companion object {
        const val PREFS_NAME = "elo_sdk_identity"
        const val KEY_RECORD = "identity"
        const val KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "elo_sdk_identity_key"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val TAG_BITS = 128
        const val SEPARATOR = ":"
    }
}
