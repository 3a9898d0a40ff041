/*
 * Renders a fixed search label as one Text; as a RowScope extension it must be called inside Row
 * content.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SearchReaderBtLabel {
    @Composable
    fun RowScope.Label() {
        Text(
            text = "Търси Reader BT",
        )
    }
}
