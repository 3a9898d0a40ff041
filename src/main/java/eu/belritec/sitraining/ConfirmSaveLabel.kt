/*
 * Shows a short literal confirmation label; its style and colour come from the surrounding
 * Material theme defaults.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ConfirmSaveLabel {
    @Composable
    fun RowScope.Label() {
        Text(
            text = "Да, запази",
        )
    }
}
