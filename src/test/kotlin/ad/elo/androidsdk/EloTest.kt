/*
 * Tests the public entry point and the identity code under Robolectric. Each test starts from a
 * reset IdentityStore attached, through Elo.initialize, to storage in the app's SharedPreferences.
 * restart() drops the in-memory state so values must come back from that storage, as after a new
 * process. The cases cover encrypted persistence, trimming and length limits on the identifier,
 * clean-up of user data, the anonymous visitor id, and how attach weighs an earlier in-memory
 * update against what storage holds.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.internal.IdentityRecord
import ad.elo.androidsdk.internal.IdentityStorage
import ad.elo.androidsdk.internal.IdentityStore
import ad.elo.androidsdk.internal.UserData
import ad.elo.androidsdk.internal.UserSignals
import ad.elo.androidsdk.internal.VisitorId
import android.content.Context
import android.util.Base64
import android.util.Log
import kotlin.experimental.xor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class EloTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * An anonymous id is "anon_" followed by lowercase hex in 8-4-4-4-12 groups, the text form of
     * a UUID.
     */
    private val anonymousId = Regex("anon_[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    @Before
    fun start() {
        // Runs before restart so that initialize finds an "AndroidKeyStore" provider. install adds
        // the provider only once per JVM, and its key map is static, so keys outlive single tests.
        AndroidKeyStoreStandIn.install()
        restart()
    }

    @After
    fun reset() {
        // Clears the shared singleton so no identity leaks into the next test run in the same JVM.
        IdentityStore.resetForTesting()
    }

    private fun restart() {
        // Reset first, then initialize, so the record seen afterwards can only have come from
        // SharedPreferences.
        IdentityStore.resetForTesting()
        Elo.initialize(context)
    }

    @Test
    fun identitySurvivesARestartEncryptedAndAlteredCiphertextLoadsAsNothing() {
        val data = EloUserData(age = 30, gender = EloGender.FEMALE, email = "a@b.c", phone = "555")
        Elo.setUserIdentifier("user-1")
        Elo.setUserData(data)
        restart()
        assertEquals("user-1", VisitorId.currentUserIdentifier())
        assertEquals(data, UserData.current())

        val prefs = context.getSharedPreferences("elo_sdk_identity", Context.MODE_PRIVATE)
        val stored = prefs.getString("identity", null)!!
        // Neither plain value may appear in the stored text, which shows the record is encrypted
        // before it is written.
        assertFalse("user-1" in stored || "a@b.c" in stored)
        // The stored value is two Base64 parts joined by ":", IV first and ciphertext second, so
        // destructuring into exactly two parts relies on that form.
        val (iv, ciphertext) = stored.split(":")
        // Flips the lowest bit of the first ciphertext byte. The altered record must then load as
        // an empty IdentityRecord, with no exception and no corrupted values.
        val altered = Base64.decode(ciphertext, Base64.NO_WRAP).also { it[0] = it[0] xor 1 }
        prefs.edit().putString("identity", iv + ":" + Base64.encodeToString(altered, Base64.NO_WRAP)).commit()
        restart()
        assertEquals(IdentityRecord(), IdentityStore.current())
    }

    @Test
    fun setUserIdentifierTrimsClearsAndIgnoresOneTooLong() {
        Elo.setUserIdentifier("  user-1  ")
        assertEquals("user-1", VisitorId.currentUserIdentifier())

        // 257 'a's with the limit of 256: the value is rejected, "user-1" stays, and a warning
        // under tag "Elo" must contain the number 257.
        val tooLong = VisitorId.MAX_USER_IDENTIFIER_LENGTH + 1
        Elo.setUserIdentifier("a".repeat(tooLong))
        assertEquals("user-1", VisitorId.currentUserIdentifier())
        assertTrue(ShadowLog.getLogsForTag("Elo").any { it.type == Log.WARN && "$tooLong" in it.msg })

        // Each emoji is one code point but two UTF-16 chars, so this string is 512 chars long yet
        // passes. That shows the limit counts code points.
        val astral = "\uD83D\uDE00".repeat(VisitorId.MAX_USER_IDENTIFIER_LENGTH)
        Elo.setUserIdentifier(astral)
        assertEquals(astral, VisitorId.currentUserIdentifier())

        // Whitespace trims to blank, and blank clears the identifier instead of storing "".
        Elo.setUserIdentifier("   ")
        assertNull(VisitorId.currentUserIdentifier())
    }

    @Test
    fun setUserDataTrimsTreatsBlankAsMissingAndReplacesOrClears() {
        assertNull(UserData.current())
        // The email is trimmed, the blank phone is dropped as missing, and in the signals the
        // gender becomes the lowercase text "other".
        Elo.setUserData(EloUserData(age = 30, gender = EloGender.OTHER, email = "  a@b.c ", phone = "   "))
        assertEquals(EloUserData(age = 30, gender = EloGender.OTHER, email = "a@b.c"), UserData.current())
        assertEquals(UserSignals(age = 30, gender = "other", email = "a@b.c"), UserData.currentSignals())

        // A new value replaces the whole record instead of merging, so the earlier age and gender
        // are gone.
        Elo.setUserData(EloUserData(email = "x@y.z"))
        assertEquals(EloUserData(email = "x@y.z"), UserData.current())

        Elo.setUserData(null)
        assertNull(UserData.current())
        assertNull(UserData.currentSignals())
    }

    @Test
    fun unknownStoredGenderReadsAsNull() {
        // Writes the raw record directly, so a gender no enum matches can be stored. It reads back
        // as null while age survives.
        IdentityStore.update { it.copy(age = 40, gender = "robot") }
        assertEquals(EloUserData(age = 40), UserData.current())
        // With age also null no field is left, and current() gives null instead of an empty
        // EloUserData.
        IdentityStore.update { it.copy(age = null) }
        assertNull(UserData.current())
    }

    @Test
    fun setIdentityKeepsTheStoredIdentifierWhenTheNewOneIsRejected() {
        Elo.setIdentity("user-1", EloUserData(age = 30))
        // The identifier is one code point too long, so "user-1" is kept, while the data still
        // fully replaces the old data: age is dropped and " 555 " is trimmed.
        Elo.setIdentity("a".repeat(VisitorId.MAX_USER_IDENTIFIER_LENGTH + 1), EloUserData(phone = " 555 "))
        assertEquals(IdentityRecord(userIdentifier = "user-1", phone = "555"), IdentityStore.current())
    }

    @Test
    fun visitorIdIsAPersistedAnonymousIdUnlessAUserIdentifierIsSet() = runBlocking {
        val anonymous = VisitorId.get(context)!!
        assertTrue(anonymousId.matches(anonymous))
        // A second call returns the same persisted anonymous id.
        assertEquals(anonymous, VisitorId.get(context))

        Elo.setUserIdentifier("user-1")
        assertEquals("user-1", VisitorId.get(context))

        Elo.setUserIdentifier(null)
        // Plants a malformed id in the visitor preferences. The next get must swap it for a fresh,
        // well-formed id.
        context.getSharedPreferences("growl_sdk_prefs", Context.MODE_PRIVATE).edit()
            .putString("visitor_id", "anon_not-a-uuid").commit()
        val replaced = VisitorId.get(context)!!
        assertTrue(anonymousId.matches(replaced))
        assertNotEquals(anonymous, replaced)
    }

    /**
     * An in-memory IdentityStorage. With failLoad set, load throws, which lets the test check how
     * attach copes with unreadable storage.
     */
    private class MemoryStorage(var record: IdentityRecord?, val failLoad: Boolean = false) : IdentityStorage {
        override fun load(): IdentityRecord? = if (failLoad) error("unreadable") else record

        override fun save(record: IdentityRecord) {
            this.record = record
        }

        override fun clear() {
            record = null
        }
    }

    @Test
    fun attachWritesAnEarlierUpdateElseLoadsFromStorage() {
        IdentityStore.resetForTesting()
        // The update happens before any storage is attached. Attaching then writes it over the
        // stored record, so the old email is lost.
        Elo.setUserIdentifier("user-1")
        val written = MemoryStorage(IdentityRecord(email = "old@x.y"))
        IdentityStore.attach(written)
        assertEquals(IdentityRecord(userIdentifier = "user-1"), written.record)

        IdentityStore.resetForTesting()
        // Clearing the identifier before attach counts as an update too, and it clears the storage
        // instead of loading from it.
        Elo.setUserIdentifier(null)
        val cleared = MemoryStorage(IdentityRecord(email = "old@x.y"))
        IdentityStore.attach(cleared)
        assertNull(cleared.record)

        IdentityStore.resetForTesting()
        assertEquals(IdentityRecord(), IdentityStore.current())
        IdentityStore.attach(MemoryStorage(IdentityRecord(age = 40)))
        assertEquals(IdentityRecord(age = 40), IdentityStore.current())

        IdentityStore.resetForTesting()
        // A failing load leaves the store at an empty record instead of propagating the error.
        IdentityStore.attach(MemoryStorage(null, failLoad = true))
        assertEquals(IdentityRecord(), IdentityStore.current())
    }
}
