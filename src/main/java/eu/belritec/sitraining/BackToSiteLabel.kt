/*
 * Renders a hard-coded label with a leading back arrow as one Text, usable only inside Row
 * content.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object BackToSiteLabel {
    @Composable
    fun RowScope.Label() {
        Text(
            text = "← Към сайта",
        )
    }
}
