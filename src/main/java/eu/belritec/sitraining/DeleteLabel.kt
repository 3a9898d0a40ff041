package eu.belritec.sitraining

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object DeleteLabel {
    /**
     * Extension on RowScope, so it is callable only inside row content, such as a Button.
     */
    @Composable
    fun RowScope.Label() {
        // Literal text, so this delete label reads the same in every locale.
        Text(
            text = "Изтрий",
        )
    }
}
