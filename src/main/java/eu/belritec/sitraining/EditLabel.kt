/*
 * Shows the fixed edit text as a label that can only be used inside row content, such as a button.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object EditLabel {
    @Composable
    fun RowScope.Label() {
        Text(
            text = "Редактирай",
        )
    }
}
