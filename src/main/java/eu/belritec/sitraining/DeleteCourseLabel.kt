package eu.belritec.sitraining

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object DeleteCourseLabel {
    @Composable
    fun RowScope.Label() {
        // Same delete text as DeleteLabel; changing one leaves the other
        // as it is.
        Text(
            text = "Изтрий",
        )
    }
}
