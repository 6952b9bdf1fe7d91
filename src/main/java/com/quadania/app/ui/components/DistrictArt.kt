/*
 * Draws a stylised landscape for a district on a Compose Canvas, and can lay a remote photo over
 * it from a map of media slots. rememberMediaSlots provides that map from a shared cache and
 * refreshes it through the repository when the cache is empty or older than a minute.
 * DistrictPicture stacks the photo above DistrictArt, which picks one scene by substring match on
 * the lowercased name. The private DrawScope helpers scale fractional coordinates by the canvas
 * width and height, so each scene fits the modifier's size, and later draw calls paint over
 * earlier ones.
 */
package com.quadania.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.quadania.app.data.api.ApiClient
import com.quadania.app.data.repository.DachaRepository

@Composable
fun rememberMediaSlots(): Map<String, String> {
    // With no keys, produceState starts from the cached map, so the first frame can use known
    // slots right away. Its coroutine runs once each time this enters composition. Example: if the
    // cache was filled at t=0, a screen opening at 45s reuses it and one opening at 61s fetches
    // again.
    val st = produceState(MediaSlotsCache.map) {
        // Keshdagi ro'yxat bo'sh bo'lmasa va bir daqiqadan eski bo'lmasa, qayta so'ralmaydi.
        if (MediaSlotsCache.map.isNotEmpty() && System.currentTimeMillis() - MediaSlotsCache.at <= 60_000L) {
            return@produceState
        }
        // The fetch runs inside produceState's coroutine, so it does not block composition.
        val m = DachaRepository().mediaSlots()
        // An empty result changes neither the cache nor the state, so the old map stays and the
        // next entry into composition tries again.
        if (m.isNotEmpty()) {
            MediaSlotsCache.map = m
            MediaSlotsCache.at = System.currentTimeMillis()
            value = m
        }
    }
    return st.value
}

/**
 * Hudud uchun chizilgan landshaft; admin yuklagan foto bo'lsa ustiga chiqadi.
 */
@Composable
fun DistrictPicture(name: String, slots: Map<String, String>, modifier: Modifier = Modifier) {
    // Box draws its children in order, so the AsyncImage added after DistrictArt covers it, and
    // the drawing stays visible wherever no photo covers it.
    Box(modifier) {
        DistrictArt(name, Modifier.fillMaxSize())
        // The slot key uses the trimmed name; DistrictArt gets the untrimmed name, but matching by
        // contains makes the surrounding spaces harmless there.
        slots["region:${name.trim()}"]?.let { url ->
            AsyncImage(
                model = ApiClient.absUrl(url),
                contentDescription = name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

@Composable
fun DistrictArt(name: String, modifier: Modifier = Modifier) {
    // Lowercasing once makes the match case-insensitive. The when takes the first branch whose
    // substring matches, so the branch order decides ties, and any unknown name gets the else
    // scene.
    val n = name.lowercase()

    Canvas(modifier) {
        // Horizontal positions are fractions of w and vertical ones of h, while radii and sizes
        // mostly scale by h alone, so circles stay round at any aspect ratio.
        val w = size.width
        val h = size.height
        when {
            // Chorvoq — qorli cho'qqilar va suv ombori.
            n.contains("chorvoq") -> {
                drawSky(Color(0xFF38BDF8), Color(0xFFE0F2FE))
                drawSun(w, h, 0.82f, 0.24f, h * 0.09f, Color(0xFFFDE68A))
                // Each pair is an x fraction and a y fraction measured from the top, so 0.26 is a
                // higher peak than 0.34.
                drawMount(h, w, Color(0xFF64748B), listOf(0f to 0.62f, 0.20f to 0.34f, 0.40f to 0.54f, 0.62f to 0.26f, 0.85f to 0.50f, 1f to 0.40f))
                // The snow caps reuse the peak points (0.20, 0.34) and (0.62, 0.26), so each cap's
                // apex sits on its summit.
                drawSnow(w, h, 0.20f, 0.34f, h * 0.05f)
                drawSnow(w, h, 0.62f, 0.26f, h * 0.06f)
                // The water starts at 0.62h, where the ridge meets the left edge, and covers the
                // foot of the mountain.
                drawRect(Brush.verticalGradient(listOf(Color(0xFF0891B2), Color(0xFF155E75))), Offset(0f, h * 0.62f), Size(w, h * 0.38f))
                // Each ripple shifts 7% right and 8% down. For i=2 the line runs from 0.26w to
                // 0.69w at 0.88h.
                repeat(3) { i ->
                    drawLine(androidx.compose.ui.graphics.Color.White.copy(alpha = 0.35f), Offset(w * (0.12f + 0.07f * i), h * (0.72f + 0.08f * i)), Offset(w * (0.55f + 0.07f * i), h * (0.72f + 0.08f * i)), strokeWidth = h * 0.018f, cap = StrokeCap.Round)
                }
            }

            // Chimyon — tog'-chang'i istirohat maskani.
            n.contains("chimyon") || n.contains("chimgan") -> {
                drawSky(Color(0xFF4C1D95), Color(0xFFF472B6))
                drawSun(w, h, 0.78f, 0.30f, h * 0.08f, Color(0xFFFEF3C7))
                // Uzoqdagi tog' tizmasi.
                drawMount(h, w, Color(0xFF312E81), listOf(0f to 0.80f, 0.15f to 0.40f, 0.32f to 0.70f, 0.50f to 0.18f, 0.72f to 0.65f, 0.88f to 0.38f, 1f to 0.70f))
                // Cho'qqilardagi qor.
                drawSnow(w, h, 0.15f, 0.40f, h * 0.06f)
                // Caps match the far ridge's peaks at 0.15, 0.50 and 0.88, and the tallest peak
                // gets the largest cap.
                drawSnow(w, h, 0.50f, 0.18f, h * 0.08f)
                drawSnow(w, h, 0.88f, 0.38f, h * 0.055f)
                // Oldingi tog'.
                drawMount(h, w, Color(0xFF1E1B4B), listOf(0f to 0.90f, 0.30f to 0.74f, 0.60f to 0.88f, 1f to 0.78f))
            }

            // Oqtosh — qoyalar va archalar.
            n.contains("oqtosh") -> {
                drawSky(Color(0xFFFB923C), Color(0xFFFEF3C7))
                drawSun(w, h, 0.20f, 0.30f, h * 0.09f, Color(0xFFFFF7ED))
                drawMount(h, w, Color(0xFFB45309), listOf(0f to 0.55f, 0.22f to 0.30f, 0.35f to 0.48f, 0.55f to 0.22f, 0.78f to 0.50f, 1f to 0.36f))
                drawMount(h, w, Color(0xFF7C2D12), listOf(0f to 0.78f, 0.30f to 0.60f, 0.55f to 0.78f, 0.80f to 0.58f, 1f to 0.72f))
                // Archalar.
                drawPine(w * 0.16f, h * 0.92f, h * 0.10f, Color(0xFF14532D))
                drawPine(w * 0.30f, h * 0.95f, h * 0.08f, Color(0xFF166534))
                drawPine(w * 0.86f, h * 0.93f, h * 0.09f, Color(0xFF14532D))
            }

            // Yusufxona — yashil yaylov va mevali bog'lar.
            n.contains("yusufxona") -> {
                drawSky(Color(0xFFBAE6FD), Color(0xFFDCFCE7))
                drawSun(w, h, 0.80f, 0.22f, h * 0.08f, Color(0xFFFDE68A))
                // Bir-biriga qatlangan yaylov tizimalari (parallaks yashil).
                drawHills(h, w, Color(0xFF4ADE80), 0.62f, 0.08f)
                drawHills(h, w, Color(0xFF16A34A), 0.80f, 0.06f)
                // Mevali daraxtlar: tana, shox-barg va qizil mevalar.
                for (i in 0..4) {
                    // The trees sit at 0.12, 0.31, 0.50, 0.69 and 0.88 of the width. Even indices
                    // are 6% of the height lower, which staggers them.
                    val ux = w * (0.12f + 0.19f * i)
                    val uy = h * (0.66f + (if (i % 2 == 0) 0.06f else 0.0f))
                    // The trunk, 0.024h wide and centred on ux, is drawn before the crown, so the
                    // crown circle hides its top.
                    drawRect(Color(0xFF7C4A21), Offset(ux - h * 0.012f, uy), Size(h * 0.024f, h * 0.16f))
                    drawCircle(Color(0xFF15803D), h * 0.12f, Offset(ux, uy))
                    drawCircle(Color(0xFFEF4444), h * 0.022f, Offset(ux - h * 0.05f, uy - h * 0.02f))
                    drawCircle(Color(0xFFEF4444), h * 0.022f, Offset(ux + h * 0.04f, uy + h * 0.03f))
                }
            }

            // Qibray — tog' etaklaridagi ekinzorlar.
            n.contains("qibray") -> {
                drawSky(Color(0xFFFDE68A), Color(0xFFFB923C))
                drawSun(w, h, 0.50f, 0.40f, h * 0.14f, Color(0xFFFFF7ED))
                // Ekinzorlar qatlamali panoramasi (tog' etaklari bo'ylab).
                drawHills(h, w, Color(0xFFD97706), 0.66f, 0.07f)
                drawHills(h, w, Color(0xFFB45309), 0.82f, 0.05f)
                // Ekin qatorlari — qiya chiziqlar.
                repeat(9) { i ->
                    val x = w * (0.05f + 0.11f * i)
                    // Each row ends 5% of the width to the right of its start, which makes it
                    // slant. With 9 rows, the last one starts at 0.93w.
                    drawLine(Color(0xFFFDE68A).copy(alpha = 0.55f), Offset(x, h * 0.98f), Offset(w * (0.10f + 0.11f * i), h * 0.84f), strokeWidth = h * 0.014f, cap = StrokeCap.Round)
                }
            }

            // Azalkent — ko'llar, tiniq chekka va mo'l-ko'l yashillik.
            n.contains("azalkent") -> {
                drawSky(Color(0xFF5EEAD4), Color(0xFFCCFBF1))
                drawSun(w, h, 0.18f, 0.25f, h * 0.08f, Color(0xFFFEF9C3))
                drawMount(h, w, Color(0xFF115E59), listOf(0f to 0.50f, 0.20f to 0.32f, 0.45f to 0.50f, 0.70f to 0.28f, 1f to 0.46f))
                drawHills(h, w, Color(0xFF0F766E), 0.68f, 0.06f)
                // Ko'l sohili — mayin ko'k chiziq.
                val shore = Path().apply {
                    // The shore is one cubic from the bottom edge at 0.30w up to (0.60w, 0.66h).
                    // It is stroked, not filled.
                    moveTo(w * 0.30f, h)
                    cubicTo(w * 0.50f, h * 0.86f, w * 0.72f, h * 0.80f, w * 0.60f, h * 0.66f)
                }
                drawPath(shore, Color(0xFF7DD3FC), style = Stroke(width = h * 0.07f, cap = StrokeCap.Round))
                drawPine(w * 0.10f, h * 0.90f, h * 0.09f, Color(0xFF064E3B))
                drawPine(w * 0.88f, h * 0.88f, h * 0.10f, Color(0xFF064E3B))
            }

            // Toshkent — osmono'par binolar silueti ustida quyosh.
            n.contains("toshkent") -> {
                drawSky(Color(0xFF1E1B4B), Color(0xFF7C3AED))
                drawSun(w, h, 0.82f, 0.22f, h * 0.07f, Color(0xFFFEF9C3))
                // Binolar silueti.
                val buildings = listOf(0.42f, 0.60f, 0.34f, 0.70f, 0.50f, 0.38f, 0.62f, 0.46f)
                // The eight buildings share the width equally. Each is inset 2px on both sides,
                // which leaves a 4px gap between neighbours.
                val bw = w / buildings.size
                buildings.forEachIndexed { i, bh ->
                    drawRect(Color(0xFF0F172A).copy(alpha = 0.85f), Offset(bw * i + 2f, h * (1f - bh)), Size(bw - 4f, h * bh))
                    // Yorug' derazalar.
                    repeat(4) { wi -> repeat(2) { wj ->
                        drawRect(Color(0xFFFDE68A).copy(alpha = 0.75f), Offset(bw * i + bw * (0.22f + 0.35f * wj), h * (1f - bh) + h * (0.07f + 0.10f * wi)), Size(bw * 0.14f, h * 0.04f))
                    } }
                }
                // Markazdagi minora.
                drawRect(Color(0xFFE2E8F0), Offset(w * 0.5f - 3f, h * 0.12f), Size(6f, h * 0.50f))
                // The tower is drawn after the buildings, so it stands in front of them. Its shaft
                // width is a fixed 6px rather than a fraction.
                drawCircle(Color(0xFFE2E8F0), h * 0.05f, Offset(w * 0.5f, h * 0.30f))
            }

            // Boshqa hududlar uchun umumiy sahna.
            else -> {
                drawSky(Color(0xFF7C3AED), Color(0xFF22D3EE))
                drawSun(w, h, 0.80f, 0.26f, h * 0.09f, Color(0xFFFFFFFF))
                // Translucent black darkens the sky gradient behind it, so the generic hills fit
                // any sky colours.
                drawHills(h, w, Color.Black.copy(alpha = 0.22f), 0.70f, 0.10f)
                drawHills(h, w, Color.Black.copy(alpha = 0.32f), 0.86f, 0.06f)
            }
        }
    }
}

// ─── Chizish yordamchilari ────────
private fun DrawScope.drawSky(top: Color, bottom: Color) =
    drawRect(Brush.verticalGradient(listOf(top, bottom)))

/**
 * The glow is drawn first, at twice the radius and 22% alpha, so the solid core paints over its
 * centre. No caller here turns the glow off.
 */
private fun DrawScope.drawSun(w: Float, h: Float, fx: Float, fy: Float, r: Float, core: Color, glow: Boolean = true) {
    if (glow) drawCircle(core.copy(alpha = 0.22f), r * 2f, Offset(w * fx, h * fy))
    drawCircle(core, r, Offset(w * fx, h * fy))
}

/**
 * Note the h, w parameter order, the reverse of drawSun's.
 */
private fun DrawScope.drawMount(h: Float, w: Float, color: Color, pts: List<Pair<Float, Float>>) {
    // The polygon starts at the bottom-left, runs along the ridge points, then closes through the
    // bottom-right, so everything under the ridge is filled.
    val p = Path().apply { moveTo(0f, h); pts.forEach { (a, b) -> lineTo(w * a, h * b) }; lineTo(w, h); close() }
    drawPath(p, color)
}

private fun DrawScope.drawSnow(w: Float, h: Float, fx: Float, fy: Float, s: Float) {
    // The triangle's apex is the peak point. Its base is 2s wide and 1.5s below the apex.
    val p = Path().apply { moveTo(w * fx, h * fy); lineTo(w * fx - s, h * fy + s * 1.5f); lineTo(w * fx + s, h * fy + s * 1.5f); close() }
    drawPath(p, Color.White.copy(alpha = 0.92f))
}

private fun DrawScope.drawHills(h: Float, w: Float, color: Color, y0: Float, amp: Float) {
    val p = Path().apply {
        moveTo(0f, h * y0)
        // The control points above and below y0 make one wave. Example: y0=0.62 and amp=0.08 run
        // from 0.62h at the left edge to 0.58h at the right.
        cubicTo(w * 0.25f, h * (y0 - amp), w * 0.60f, h * (y0 + amp), w, h * (y0 - amp * 0.5f))
        // Closing along the bottom edge fills the area under the curve.
        lineTo(w, h); lineTo(0f, h); close()
    }
    drawPath(p, color)
}

private fun DrawScope.drawPine(cx: Float, baseY: Float, size: Float, color: Color) {
    // Archa: bitta uchburchak va uning ostidagi tana.
    val p = Path().apply {
        // The crown is 2·size tall and 2·size wide at baseY.
        moveTo(cx, baseY - size * 2f)
        lineTo(cx - size, baseY)
        lineTo(cx + size, baseY)
        close()
    }
    drawPath(p, color)
    // The trunk hangs 0.35·size below baseY. For baseY 0.95h and size 0.08h, it ends at 0.978h.
    drawRect(Color(0xFF3B2410), Offset(cx - size * 0.12f, baseY), Size(size * 0.24f, size * 0.35f))
}
