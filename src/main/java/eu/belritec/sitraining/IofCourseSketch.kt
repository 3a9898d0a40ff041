package eu.belritec.sitraining

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Sketch of one course from its IOF geometry: the points joined in course order, the start as a
 * triangle, controls as circles with their codes and the finish as a double circle. When observed
 * punches are given, the expected controls they miss are drawn red. Without geometry it is one
 * line of text.
 */
@Composable
internal fun IofCourseSketch(geometry: IofGeometry?, expected: List<Int>, observed: List<Int>) {
    val points = geometry?.points.orEmpty()
    if (points.isEmpty()) {
        Text("Няма позиции за схема на този маршрут.", style = MaterialTheme.typography.bodySmall)
        return
    }
    // With no punches nothing is known to be missing, so nothing is marked.
    val missing = if (observed.isEmpty()) emptySet() else IofPunchAnalysis.review(expected, observed).missing.toSet()
    val measurer = rememberTextMeasurer()
    val overprint = Color(0xFFA626FF)
    Canvas(Modifier.fillMaxWidth().height(240.dp)) {
        val pad = 24.dp.toPx()
        val radius = 9.dp.toPx()
        val line = Stroke(2.dp.toPx())
        val minX = points.minOf { it.x }
        val minY = points.minOf { it.y }
        val spanX = (points.maxOf { it.x } - minX).coerceAtLeast(1e-9)
        val spanY = (points.maxOf { it.y } - minY).coerceAtLeast(1e-9)
        // One scale for both axes keeps the course's shape; the sketch is centred in the box.
        val scale = minOf((size.width - 2 * pad) / spanX, (size.height - 2 * pad) / spanY)
        val left = (size.width - spanX * scale).toFloat() / 2
        val top = (size.height - spanY * scale).toFloat() / 2
        // IOF map positions have y pointing north; the import already turns GPS y southwards.
        val north = geometry?.source == "map"
        fun at(point: IofMapPoint) = Offset(
            left + ((point.x - minX) * scale).toFloat(),
            top + ((if (north) spanY - (point.y - minY) else point.y - minY) * scale).toFloat()
        )
        points.zipWithNext { a, b -> drawLine(overprint, at(a), at(b), line.width) }
        points.forEach { point ->
            val center = at(point)
            when (point.role) {
                "Start" -> drawPath(Path().apply {
                    moveTo(center.x, center.y - radius)
                    lineTo(center.x + radius, center.y + radius * 0.8f)
                    lineTo(center.x - radius, center.y + radius * 0.8f)
                    close()
                }, overprint, style = line)
                "Finish" -> {
                    drawCircle(overprint, radius, center, style = line)
                    drawCircle(overprint, radius * 0.6f, center, style = line)
                }
                else -> {
                    val color = if (point.code in missing) Color.Red else overprint
                    drawCircle(color, radius, center, style = if (color == Color.Red) Stroke(line.width * 2) else line)
                    point.code?.let {
                        drawText(measurer, it.toString(), center + Offset(radius, -2.2f * radius), TextStyle(color = color, fontSize = 12.sp))
                    }
                }
            }
        }
    }
}
