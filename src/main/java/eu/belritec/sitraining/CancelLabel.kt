/*
 * Emits one Material3 Text with a fixed cancel label; it needs a RowScope receiver, such as Row
 * content.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object CancelLabel {
    @Composable
    fun RowScope.Label() {
        Text(
            text = "Отказ",
        )
    }
}
