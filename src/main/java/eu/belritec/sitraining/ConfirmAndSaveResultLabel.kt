/*
 * Emits a fixed confirm-and-save label as one Text; the RowScope receiver limits its use to Row
 * content.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ConfirmAndSaveResultLabel {
    @Composable
    fun RowScope.Label() {
        Text(
            text = "Потвърди и запиши резултата",
        )
    }
}
