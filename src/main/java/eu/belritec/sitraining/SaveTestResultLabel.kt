/*
 * Renders a fixed save-test-result label through one Text call; it takes no parameters, so the
 * wording never varies.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SaveTestResultLabel {
    @Composable
    fun RowScope.Label() {
        Text(
            text = "Запази тестов резултат",
        )
    }
}
