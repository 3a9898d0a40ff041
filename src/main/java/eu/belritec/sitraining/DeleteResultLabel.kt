/*
 * Emits the same literal delete text as the other delete labels; editing it here changes only this
 * label.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object DeleteResultLabel {
    @Composable
    fun RowScope.Label() {
        Text(
            text = "Изтрий",
        )
    }
}
