/*
 * Renders a fixed label with a shield emoji and trailing arrow, callable only with a RowScope
 * receiver.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ArchiveAndRestoreLabel {
    @Composable
    fun RowScope.Label() {
        Text(
            text = "🛡 Архив и възстановяване →",
        )
    }
}
