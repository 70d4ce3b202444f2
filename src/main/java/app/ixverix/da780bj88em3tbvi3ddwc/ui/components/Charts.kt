/*
 * Draws two animated Canvas charts and a legend marker. The trend chart scales values into a
 * padded vertical range, joins the points with a smooth cubic path plus a gradient-filled area,
 * and reveals both by widening a clip rectangle with an Animatable running from 0 to 1 over 900
 * ms. When the axis is shown, a custom Layout places month labels under every other point. The
 * donut splits the full circle by each slice's share of the total and grows every arc by the same
 * animation progress.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.TrendPoint
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType
import kotlin.math.max
import kotlin.math.min

/**
 * A smoothed line/area trend chart with a left-to-right reveal animation,
 * an animated donut chart and a legend dot. Pure Compose Canvas drawing.
 */
@Composable
fun TrendChart(
    points: List<TrendPoint>,
    showsAxis: Boolean,
    width: Dp,
    height: Dp
) {
    val c = W.c
    val reveal = remember { Animatable(0f) }
    // The effect is keyed on points.size, so only a change in count relaunches it; the remembered
    // Animatable is then already at 1, so the reveal does not visibly replay.
    LaunchedEffect(points.size) { reveal.animateTo(1f, tween(900, easing = FastOutSlowInEasing)) }

    Column(
        modifier = Modifier
            .size(width, height)
            .semantics { contentDescription = "Net worth trend over the last ${points.size} months" }
    ) {
        Canvas(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // At least two points are needed, because x divides by points.size - 1.
            if (points.size < 2) return@Canvas
            val values = points.map { it.value }
            val (vMin, vMax) = values.min() to values.max()
            // Pads by 8% of the range, but never less than 1.0, so a flat series cannot make hi -
            // lo zero. For example, values 100..200 give pad 8, lo 92 and hi 208.
            val pad = max((vMax - vMin) * 0.08, 1.0)
            val lo = vMin - pad
            val hi = vMax + pad
            // The last point sits 4dp short of the right edge, so the 4dp end circle is not cut
            // off.
            val inset = 4.dp.toPx()
            val w = size.width - inset
            val h = size.height
            val pts = points.mapIndexed { i, p ->
                val x = w * i / (points.size - 1)
                // The value axis is inverted: lo maps to the bottom (h) and hi maps to 0.
                val y = (h * (1 - ((p.value - lo) / (hi - lo)))).toFloat()
                Offset(x, y)
            }
            val path = Path().apply {
                moveTo(pts[0].x, pts[0].y)
                // Each segment is a Catmull-Rom span turned into a cubic Bezier: control points
                // lie one sixth of the neighbour difference away. At the ends the neighbour
                // indices are clamped, so the end points repeat.
                for (i in 0 until pts.size - 1) {
                    val p0 = pts[max(i - 1, 0)]
                    val p1 = pts[i]
                    val p2 = pts[i + 1]
                    val p3 = pts[min(i + 2, pts.size - 1)]
                    val c1 = Offset(
                        p1.x + (p2.x - p0.x) / 6f, p1.y + (p2.y - p0.y) / 6f
                    )
                    val c2 = Offset(
                        p2.x - (p3.x - p1.x) / 6f, p2.y - (p3.y - p1.y) / 6f
                    )
                    cubicTo(c1.x, c1.y, c2.x, c2.y, p2.x, p2.y)
                }
            }
            val area = Path().apply {
                addPath(path)
                // The line is closed down to the bottom edge so the gradient fills under the
                // curve.
                lineTo(pts.last().x, h); lineTo(pts.first().x, h); close()
            }
            // Reveal clip
            val revealW = size.width * reveal.value
            clipRect(0f, 0f, revealW, h) {
                drawPath(
                    area,
                    Brush.verticalGradient(listOf(Brand.emerald.copy(alpha = 0.35f), Brand.emerald.copy(alpha = 0.0f)))
                )
                drawPath(path, color = Brand.emerald, style = Stroke(width = 2.5f.dp.toPx(), cap = StrokeCap.Round))
            }
            // The end dot appears only once the reveal is nearly complete, so it does not show
            // ahead of the line.
            if (reveal.value > 0.98f) {
                drawCircle(color = Brand.emerald, radius = 4.dp.toPx(), center = pts.last())
            }
        }
        if (showsAxis) {
            Layout(content = {
                points.forEachIndexed { i, p ->
                    if ((i % 2) == ((points.size - 1) % 2)) {
                        Text(Fmt.monthShort(p.month), color = c.secondary, style = WType.tiny)
                    }
                }
            }, modifier = Modifier.fillMaxWidth().height(18.dp)) { measurables, constraints ->
                val ps = measurables.map { it.measure(constraints.copy(minWidth = 0)) }
                layout(constraints.maxWidth, 18.dp.roundToPx()) {
                    // This must use the same filter as the content above, so that placeable idx
                    // lines up with point index i.
                    val indices = points.indices.filter { (it % 2) == ((points.size - 1) % 2) }
                    ps.forEachIndexed { idx, placeable ->
                        val i = indices[idx]
                        // Repeats the Canvas x formula (width minus the 4dp inset), centres the
                        // label, then clamps it inside the row. With maxWidth 300, 13 points and i
                        // = 12, the raw x is 296 - width/2, which is then capped at 300 - width.
                        val x = ((constraints.maxWidth - 4.dp.toPx()) * i /
                                (points.size - 1) - placeable.width / 2f)
                            .toInt().coerceIn(0, constraints.maxWidth - placeable.width)
                        placeable.place(x, 4.dp.roundToPx())
                    }
                }
            }
        }
    }
}

@Composable
fun Donut(
    slices: List<Pair<Color, Double>>,
    size: Dp,
    modifier: Modifier = Modifier,
    ratio: Float = 0.64f
) {
    val animate = remember { Animatable(0f) }
    LaunchedEffect(slices.size) { animate.animateTo(1f, tween(900, easing = FastOutSlowInEasing)) }

    Canvas(modifier = modifier.size(size)) {
        val total = slices.sumOf { it.second }
        // A zero or negative total would divide by zero in the sweep, so nothing is drawn.
        if (total <= 0) return@Canvas
        // The ring thickness is the part of the radius outside ratio. At 100px and 0.64 the stroke
        // is 18px, and the oval is inset by 9px so the stroke stays within bounds.
        val stroke = this.size.minDimension / 2 * (1 - ratio)
        val inset = stroke / 2
        val oval = Rect(
            Offset(inset, inset),
            Size(this.size.width - stroke, this.size.height - stroke)
        )
        // A 2.2° gap is split evenly before and after each arc, and only when there is more than
        // one slice.
        val gap = if (slices.size > 1) 2.2f else 0f
        var start = -90f
        for ((color, value) in slices) {
            val sweep = (value / total).toFloat() * 360f * animate.value
            // Each arc is at least 0.5°, so a tiny slice, or any slice at the start of the
            // animation, still shows.
            drawArc(
                color = color,
                startAngle = start + gap / 2,
                sweepAngle = max(sweep - gap, 0.5f),
                useCenter = false,
                topLeft = oval.topLeft,
                size = oval.size,
                style = Stroke(width = stroke, cap = StrokeCap.Butt)
            )
            // The start angle advances by the full sweep, gap included, so the slices together
            // span the animated total.
            start += sweep
        }
    }
}

@Composable
fun LegendDot(color: Color, text: String) {
    val c = W.c
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A 7dp filled circle in the slice colour; the text carries a leading space as its gap.
        Canvas(modifier = Modifier.size(7.dp)) { drawCircle(color = color) }
        Text(" $text", color = c.secondary, style = WType.tiny)
    }
}
