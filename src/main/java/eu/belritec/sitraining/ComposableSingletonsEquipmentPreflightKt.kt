package eu.belritec.sitraining

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Row-scoped content lambdas kept as object vals, so each is created once and shared.
 */
object ComposableSingletonsEquipmentPreflightKt {
    internal val lambda1452423521: @Composable RowScope.() -> Unit = @Composable {
        with(ComposableSingletonsEquipmentPreflightKt1452423521) { Label() }
    }
    internal val lambda1379792419: @Composable RowScope.() -> Unit = @Composable {
        with(ComposableSingletonsEquipmentPreflightKt1379792419) { Label() }
    }
}
