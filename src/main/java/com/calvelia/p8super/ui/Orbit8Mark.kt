/*
 * Draws an animated logo mark on a Compose Canvas by mapping a 200-unit square viewBox to pixels.
 * The mark is painted in layers from back to front: the back half of a tilted orbit, two gradient
 * rings, a highlight, a comet, the nexus, the front half of the orbit, a satellite, and two
 * figures. One infinite transition drives three phases, and when animate is false all of them read
 * 0, which gives a fixed frame. Each rotated or scaled piece saves the canvas, transforms it,
 * draws, and restores, so later layers use untransformed coordinates.
 */
package com.calvelia.p8super.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Side length of the square viewBox, and every geometry constant below is in these units.
 */
private const val VB = 200f
/**
 * Tilted orbit ellipse: the center, the half-axes, and a tilt in degrees about that center. A
 * negative tilt turns the ellipse counter-clockwise on screen.
 */
private const val OUT_CX = 100f; private const val OUT_CY = 104f; private const val OUT_RX = 86f; private const val OUT_RY = 27f; private const val OUT_ROT = -25f
/**
 * The comet path radii are the E1 ring's centerline radii (44.5, 37.5) minus half its 9-unit
 * stroke, so the comet rides the ring's inner edge.
 */
private const val E1_CX = 100f; private const val E1_CY = 68f; private const val E1_RX = 40f; private const val E1_RY = 33f
private const val E2_CX = 100f; private const val E2_CY = 141f; private const val E2_RX = 49f; private const val E2_RY = 38f
private const val NEXUS_CX = 100f; private const val NEXUS_CY = 102f
/**
 * PAIR_CX is the midpoint of the two head x values (33 and 47). PAIR_CY is midway between the head
 * top (130.5 − 3.8 = 126.7) and the feet (145.5).
 */
private const val PAIR_CX = 40f; private const val PAIR_CY = 136.1f
private const val PAIR_HEAD_Y = 130.5f; private const val PAIR_HEAD_R = 3.8f
private const val PAIR_TORSO_TOP = 134.3f; private const val PAIR_TORSO_BOT = 139f; private const val PAIR_HANDS_Y = 137f
private const val PAIR_H1_X = 33f; private const val PAIR_H2_X = 47f
private const val PAIR_FEET_Y = 145.5f; private const val PAIR_LEG_DX = 3.2f

private val CYAN = Color(0xFF3EE6FF)
private val INDIGO = Color(0xFF6366F1)
private val PURPLE = Color(0xFFA855F7)
private val RING_FRONT = Color(0xFF67E8F9)

@Composable
fun Orbit8Mark(
    modifier: Modifier = Modifier,
    animate: Boolean = true,
    showOrbit: Boolean = true,
    showGlow: Boolean = true,
    showPair: Boolean = true
) {
    // All three animations share this transition's clock.
    val transition = rememberInfiniteTransition(label = "orbit8")

    // Comet phase: 0 → 1 over 9 seconds.
    val cometRaw by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(9000, easing = LinearEasing)),
        label = "comet"
    )
    // Satellite phase runs 0 → 1 linearly over 15 seconds and restarts, so it orbits more slowly
    // than the comet.
    val satRaw by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(15000, easing = LinearEasing)),
        label = "satellite"
    )
    // Pair pulse: 0 ↔ 1 over 2.4 seconds, easeInOut reverse.
    val pairPulseRaw by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            tween(2400, easing = FastOutSlowInEasing),
            RepeatMode.Reverse
        ),
        label = "pairPulse"
    )

    // With animate off, the transition keeps running but its values are ignored: the comet stays
    // at 305°, the satellite at 120°, and the pair at scale 1.
    val cometPhase = if (animate) cometRaw else 0f
    val satPhase = if (animate) satRaw else 0f
    val pairPulse = if (animate) pairPulseRaw else 0f   // 0…1
    // The pair's breathing scale moves between 1.0 and 1.05.
    val pairScale = 1f + pairPulse * 0.05f

    Canvas(modifier = modifier) {
        // For example, a 300×200 canvas gives s = 1, so the mark fills the 200×200 square at the
        // top-left and is not centered.
        val s = size.minDimension / VB   // uniform scale to fit non-square parents

        // Gradient is defined in viewBox units so colors stay consistent across sizes.
        val grad = Brush.linearGradient(
            colors = listOf(CYAN, INDIGO, PURPLE),
            start = scaledOffset(s, 48f, 30f),
            end = scaledOffset(s, 160f, 180f)
        )

        // NOTE: When drawing rotated content inside Canvas we rotate the DrawScope's
        //       transform via canvas.save() / restore() + drawContext.transform.rotate.

        // ── 1. Outer orbit arc (behind planets) ────────────────────────────────
        // Upper half of the orbit ellipse.
        // Centered at (100,104), rx=86, ry=27 in local space; rotate -25° around that point.
        if (showOrbit) {
            // The rotation pivot is the ellipse center in pixels, so the tilt does not shift the
            // orbit.
            val cx = scaledOffset(s, OUT_CX, OUT_CY)
            val dc = drawContext
            val prevSize = dc.size
            dc.canvas.save()
            try {
                // The rotation is applied after save(), so the restore() below undoes it before
                // the planets are drawn.
                dc.transform.rotate(OUT_ROT, cx)
                // With y pointing down, angles 180°–360° give the upper half of the ellipse. It is
                // drawn dim and before the rings, so they cover it.
                drawArc(
                    color = CYAN.copy(alpha = 0.30f),
                    startAngle = 180f,
                    sweepAngle = 180f,
                    useCenter = false,
                    topLeft = scaledOffset(s, OUT_CX - OUT_RX, OUT_CY - OUT_RY),
                    size = scaledSize(s, 2 * OUT_RX, 2 * OUT_RY),
                    style = Stroke(width = s * 2f)
                )
            } finally {
                dc.canvas.restore()
                dc.size = prevSize
            }
        }

        // ── 2. E1 planet ring (top) ─────────────────────────────────────────────
        drawOval(grad, topLeft = scaledOffset(s, 55.5f, 30.5f), size = scaledSize(s, 89f, 75f),
            style = Stroke(width = s * 9f))

        // ── 3. E2 planet ring (bottom) ─────────────────────────────────────────
        drawOval(grad, topLeft = scaledOffset(s, 46.5f, 98.5f), size = scaledSize(s, 107f, 85f),
            style = Stroke(width = s * 9f)
        )

        // ── 4. Highlight arc on E1 ─────────────────────────────────────────────
        drawArc(
            brush = grad,
            startAngle = 230f,
            sweepAngle = 75f,
            useCenter = false,
            topLeft = scaledOffset(s, 58.5f, 33.5f),
            size = scaledSize(s, 83f, 69f),
            alpha = 0.45f,
            style = Stroke(width = s * 3f)
        )

        // ── 5. Comet on E1 ─────────────────────────────────────────────────────
        val n1 = Math.toRadians((cometPhase * 360f + 305f).toDouble())
        // The angle starts at 305° and makes a full turn every 9 s. At phase 0: cos 305°·40 ≈ 22.9
        // and sin 305°·33 ≈ −27.0, so the comet sits at about (122.9, 41.0). That is the end of
        // the 230°–305° highlight arc.
        drawCircle(
            color = Color.White,
            radius = s * 4.5f,
            center = scaledOffset(s, E1_CX + (Math.cos(n1).toFloat() * E1_RX), E1_CY + (Math.sin(n1).toFloat() * E1_RY))
        )

        // ── 6. Nexus glow + core ───────────────────────────────────────────────
        if (showGlow) {
            // The optional glow has radius 11, and the white core drawn next is half that.
            drawCircle(CYAN.copy(alpha = 0.30f), radius = s * 11f, center = scaledOffset(s, NEXUS_CX, NEXUS_CY))
        }
        drawCircle(
            color = Color.White,
            radius = s * (11f * 0.5f),
            center = scaledOffset(s, NEXUS_CX, NEXUS_CY)
        )

        // ── 7. Orbit front arc (over planets) ──────────────────────────────────
        if (showOrbit) {
            val cx = scaledOffset(s, OUT_CX, OUT_CY)
            val dc = drawContext
            val prevSize = dc.size
            dc.canvas.save()
            try {
                dc.transform.rotate(OUT_ROT, cx)
                // Angles 0°–180° give the lower half. It is drawn brighter and after the planets,
                // so the orbit appears to pass in front of them.
                drawArc(
                    color = RING_FRONT.copy(alpha = 0.75f),
                    startAngle = 0f,
                    sweepAngle = 180f,
                    useCenter = false,
                    topLeft = scaledOffset(s, OUT_CX - OUT_RX, OUT_CY - OUT_RY),
                    size = scaledSize(s, 2 * OUT_RX, 2 * OUT_RY),
                    style = Stroke(width = s * 2.4f)
                )
            } finally {
                dc.canvas.restore()
                dc.size = prevSize
            }
        }

        // ── 8. Satellite on orbit ──────────────────────────────────────────────
        if (showOrbit) {
            // The satellite angle starts at 120° and makes a full turn every 15 s.
            val a = Math.toRadians((satPhase * 360f + 120f).toDouble())
            // The point is taken on the untilted ellipse first, relative to its center.
            val px = Math.cos(a).toFloat() * OUT_RX
            val py = Math.sin(a).toFloat() * OUT_RY
            val rot = Math.toRadians(OUT_ROT.toDouble())
            // A standard 2D rotation by OUT_ROT matches the canvas rotation used for the arcs, so
            // the dot stays on the drawn orbit. At phase 0: (px, py) ≈ (−43, 23.4) rotates to
            // (−29.1, 39.4), giving a center near (70.9, 143.4).
            val ox = (px * Math.cos(rot) - py * Math.sin(rot)).toFloat()
            val oy = (px * Math.sin(rot) + py * Math.cos(rot)).toFloat()
            drawCircle(Color.White, radius = s * 3.2f, center = scaledOffset(s, OUT_CX + ox, OUT_CY + oy))
        }

        // ── 9. Running pair (bottom-left) ──────────────────────────────────────
        if (showPair) {
            val pcx = scaledOffset(s, PAIR_CX, PAIR_CY)

            // Halo glow behind pair
            val haloR = (12f + 2.5f * pairPulse) * s
            // The halo grows from radius 12 to 14.5 and from alpha 0.09 to 0.16 as pairPulse goes
            // from 0 to 1.
            drawCircle(
                CYAN.copy(alpha = 0.09f + 0.07f * pairPulse),
                radius = haloR,
                center = pcx
            )

            // Scale the runners around the pair center to ease the breathe.
            val dc = drawContext
            val prevSize = dc.size
            dc.canvas.save()
            try {
                // Scaling about the pair center makes the figures grow in place instead of
                // drifting toward the canvas origin.
                dc.transform.scale(pairScale, pairScale, pcx)
                // Heads
                drawCircle(Color.White, radius = s * PAIR_HEAD_R, center = scaledOffset(s, PAIR_H1_X, PAIR_HEAD_Y))
                drawCircle(Color.White, radius = s * PAIR_HEAD_R, center = scaledOffset(s, PAIR_H2_X, PAIR_HEAD_Y))

                // Stroke width scales with s, and the canvas scale enlarges it further by up to
                // 5%.
                val strokeW = s * 2.2f
                // Bodies + legs (two figures)
                floatArrayOf(PAIR_H1_X, PAIR_H2_X).forEach { bx ->
                    drawLine(Color.White, scaledOffset(s, bx, PAIR_TORSO_TOP), scaledOffset(s, bx, PAIR_TORSO_BOT),
                        strokeWidth = strokeW, cap = StrokeCap.Round)
                    // Left leg, splayed 3.2 units outward from the bottom of the torso.
                    drawLine(Color.White, scaledOffset(s, bx, PAIR_TORSO_BOT), scaledOffset(s, bx - PAIR_LEG_DX, PAIR_FEET_Y),
                        strokeWidth = strokeW, cap = StrokeCap.Round)
                    // Right leg, mirrored from the left one.
                    drawLine(Color.White, scaledOffset(s, bx, PAIR_TORSO_BOT), scaledOffset(s, bx + PAIR_LEG_DX, PAIR_FEET_Y),
                        strokeWidth = strokeW, cap = StrokeCap.Round)
                }
                // Arm (holding hands)
                drawLine(Color.White, scaledOffset(s, PAIR_H1_X, PAIR_HANDS_Y), scaledOffset(s, PAIR_H2_X, PAIR_HANDS_Y),
                    strokeWidth = strokeW, cap = StrokeCap.Round)
            } finally {
                // Restoring ends the pair scale. Any drawing added after this block would
                // otherwise inherit it.
                dc.canvas.restore()
                dc.size = prevSize
            }
        }
    }
}

// Converts viewBox coordinates to canvas pixels using scale s.
private fun scaledOffset(s: Float, x: Float, y: Float) = Offset(x * s, y * s)
/**
 * Scales a viewBox width and height to pixels with the same s as scaledOffset.
 */
private fun scaledSize(s: Float, w: Float, h: Float) = Size(w * s, h * s)
