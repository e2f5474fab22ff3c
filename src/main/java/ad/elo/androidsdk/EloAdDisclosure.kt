/*
 * Holds the label text and optional styling for an ad disclosure, with every style field
 * defaulting to null.
 */
package ad.elo.androidsdk

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

@Stable
public data class EloAdDisclosure(
    val text: String = "Ad",
    val fontSize: TextUnit? = null,
    val fontWeight: FontWeight? = null,
    val color: Color? = null,
    val testTag: String? = null,
) {
    public companion object {
        /**
         * One shared instance built entirely from the constructor defaults.
         */
        public val Default: EloAdDisclosure = EloAdDisclosure()
    }
}
