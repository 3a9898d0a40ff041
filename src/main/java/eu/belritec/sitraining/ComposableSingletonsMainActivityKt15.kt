package eu.belritec.sitraining

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainActivityKt15 {
    @Composable
    fun RowScope.Label() {
        // Same delete text as ComposableSingletonsMainActivityKt1; changing one leaves the other
        // as it is.
        Text(
            text = "Изтрий",
        )
    }
}
