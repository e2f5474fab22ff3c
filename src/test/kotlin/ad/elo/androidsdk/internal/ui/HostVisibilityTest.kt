/*
 * Checks that HostVisibility.updating returns the same instance when visibility is unchanged, and
 * a copy with epoch one higher when it flips.
 */
package ad.elo.androidsdk.internal.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class HostVisibilityTest {
    @Test
    fun updatingKeepsTheSameValueAndBumpsTheEpochOnChange() {
        val state = HostVisibility(visible = true, epoch = 4)
        assertSame(state, state.updating(true))
        assertEquals(HostVisibility(visible = false, epoch = 5), state.updating(false))
    }
}
