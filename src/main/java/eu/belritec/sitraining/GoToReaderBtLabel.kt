/*
 * Renders a fixed label that mixes Cyrillic and Latin text with a trailing arrow, inside Row
 * content only.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object GoToReaderBtLabel {
    @Composable
    fun RowScope.Label() {
        Text(
            text = "Към Reader BT →",
        )
    }
}
