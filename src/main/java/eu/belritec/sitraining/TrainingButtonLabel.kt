/*
 * Composable that shows a training's button text inside a Row, choosing one of two labels from the
 * finished flag.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TrainingButtonLabel(private val training: Training) {
  @Composable
  fun RowScope.Label() {
    Text(
      text = if (training.finished)
        "Възобнови"
        else "Приключи"
    )
  }
}
