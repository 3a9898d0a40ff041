/*
 * Shows a connect label with the name and address joined by a middle dot.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ConnectDeviceLabel(name: String, address: String) {
    Text("Свържи $name · $address")
}
