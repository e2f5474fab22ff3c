/*
 * The entry point a host app calls: start the SDK, then set the user's identifier and data, each
 * handed on to the identity code.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.internal.IdentityStore
import ad.elo.androidsdk.internal.UserData
import ad.elo.androidsdk.internal.VisitorId
import android.content.Context

public object Elo {
    /** Attaches the Keystore-backed identity storage, so identity survives a restart. */
    public fun initialize(context: Context) {
        IdentityStore.attach(context)
    }

    /** Trims [identifier]; null or blank clears it, and one over 256 code points is ignored. */
    public fun setUserIdentifier(identifier: String?) {
        VisitorId.setUserIdentifier(identifier)
    }

    /** Stores [data]; null clears it. */
    public fun setUserData(data: EloUserData?) {
        UserData.set(data)
    }

    /** Sets both at once; a rejected identifier keeps the stored one while [userData] applies. */
    public fun setIdentity(userIdentifier: String?, userData: EloUserData?) {
        IdentityStore.setIdentity(userIdentifier, userData)
    }
}
