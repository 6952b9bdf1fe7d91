/*
 * Provides three Compose pieces for a detail screen: a full-screen photo pager with pinch and
 * double-tap zoom, a scrolling multi-day weather card, and a dialog showing a booking as a QR
 * code. In the gallery, one zoom flag is shared by all pages, and each page has its own scale and
 * offset; the flag decides whether a drag pages or pans. The weather card loads asynchronously and
 * draws nothing until data arrives. It then styles each day through a code lookup and labels it
 * through a weekday helper. The QR dialog joins booking fields into one text and caches its
 * bitmap.
 */
package com.quadania.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Grain
import androidx.compose.material.icons.filled.Umbrella
import androidx.compose.material.icons.filled.WbCloudy
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.quadania.app.data.model.BookingRequest
import com.quadania.app.util.DateUtils
import com.quadania.app.util.Weather
import com.quadania.app.util.WeatherDay
import com.quadania.app.util.qrBitmap
import java.util.Calendar

/**
 * Shows urls in a swipeable full-screen dialog that opens at initialIndex. onDismiss is called
 * both for a dismiss request and from the close button.
 */
@Composable
fun PhotoGalleryDialog(
    urls: List<String>,
    initialIndex: Int,
    onDismiss: () -> Unit,
) {
    // Turning off the platform default width lets the black box span the full screen instead of
    // the standard dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The start page is clamped to a valid index: with 5 urls and initialIndex 9 it opens
            // on page 4. With an empty list, the upper bound becomes 0 instead of -1, so coerceIn
            // still gets a valid range.
            val pagerState = rememberPagerState(
                initialPage = initialIndex.coerceIn(0, (urls.size - 1).coerceAtLeast(0)),
                pageCount = { urls.size },
            )
            // Rasm zoomlanganda pager suriltirish o'chiriladi
            val zoomed = remember { mutableStateOf(false) }
            // Paging is turned off while zoomed, so a drag pans the enlarged image instead of
            // switching pages. The double tap and the pinch below set this flag.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = !zoomed.value,
            ) { page ->
                val scale = remember(page) { mutableStateOf(1f) }
                // Keyed by page, so zoom and pan belong to one page, while zoomed is a single flag
                // for the whole pager.
                val offset = remember(page) { mutableStateOf(Offset.Zero) }
                AsyncImage(
                    model = urls[page],
                    contentDescription = "Rasm ${page + 1} / ${urls.size}",
                    modifier = Modifier
                        .fillMaxSize()
                        // Ikki marta bosish: zoomlash yoki asl holatga qaytarish
                        .pointerInput(page) {
                            // A double tap toggles between 1x and 2x. Zooming in keeps the offset
                            // as it is, which is zero at 1x because every path back to scale 1
                            // clears it.
                            detectTapGestures(
                                onDoubleTap = {
                                    if (scale.value > 1f) {
                                        scale.value = 1f
                                        offset.value = Offset.Zero
                                        zoomed.value = false
                                    } else {
                                        scale.value = 2f
                                        zoomed.value = true
                                    }
                                },
                            )
                        }
                        // Chimdish va surish
                        // At 1x a one-finger drag is not a pan, so it is left to the pager.
                        .transformable(rememberTransformableState { zoom, pan, _ ->
                            val s = (scale.value * zoom).coerceIn(1f, 4f)
                            // The zoom factor multiplies into the current scale, and the result is
                            // clamped to 1..4. At 3x, a factor of 1.5 gives 4.5, stored as 4. At
                            // 1.2x, a factor of 0.5 gives 0.6, stored as 1, which also re-enables
                            // paging.
                            scale.value = s
                            zoomed.value = s > 1f
                            // Reaching 1x drops the accumulated pan so the image is centred again.
                            // Above 1x, each gesture's pan delta is added to the stored offset.
                            offset.value = if (s == 1f) Offset.Zero else offset.value + pan
                        }, canPan = { scale.value > 1f })
                        .graphicsLayer(
                            scaleX = scale.value,
                            scaleY = scale.value,
                            translationX = offset.value.x,
                            translationY = offset.value.y,
                        ),
                    contentScale = ContentScale.Fit,
                )
            }

            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp),
            ) {
                // Close tugmasi oq rangda
                Icon(Icons.Filled.Close, contentDescription = null, tint = Color.White)
            }

            // Shows the 1-based position, so the third of five pages reads "3 / 5".
            Text(
                text = "${pagerState.currentPage + 1} / ${urls.size}",
                color = Color.White,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 24.dp),
            )
        }
    }
}


/**
 * Visual style for one forecast tile: the icon, its tint and the tile background.
 */
private data class WxStyle(
    val icon: ImageVector,
    val iconTint: Color,
    val bg: Color,
)

/**
 * Maps a day's numeric code to a style by fixed values and ranges. Any code outside the listed
 * groups, such as 4, 58 or a negative value, falls back to the same cloud style as code 3.
 */
private fun wxStyle(code: Int): WxStyle = when (code) {
    0 -> WxStyle(Icons.Filled.WbSunny, Color(0xFFF59E0B), Color(0xFFFFF4D6))
    1, 2 -> WxStyle(Icons.Filled.WbCloudy, Color(0xFFEAA11C), Color(0xFFFFF1D6))
    3 -> WxStyle(Icons.Filled.Cloud, Color(0xFF7B8794), Color(0xFFE8ECF0))
    45, 48 -> WxStyle(Icons.Filled.Cloud, Color(0xFF9AA5B1), Color(0xFFEDEFF2))
    in 51..57 -> WxStyle(Icons.Filled.Grain, Color(0xFF4A90D9), Color(0xFFE3F0FC))
    in 61..67, in 80..82 -> WxStyle(Icons.Filled.Umbrella, Color(0xFF2F6FD0), Color(0xFFDDEAFB))
    in 71..77, in 85..86 -> WxStyle(Icons.Filled.AcUnit, Color(0xFF3AA6D8), Color(0xFFE0F4FC))
    in 95..99 -> WxStyle(Icons.Filled.Bolt, Color(0xFF7C4DDB), Color(0xFFEBE3FB))
    else -> WxStyle(Icons.Filled.Cloud, Color(0xFF7B8794), Color(0xFFE8ECF0))
}

/**
 * Ordered to match Calendar.DAY_OF_WEEK minus one: Sunday is 1 and Saturday is 7, so "Yak" is
 * index 0 and "Shan" is index 6.
 */
private val WEEKDAYS = arrayOf("Yak", "Dush", "Sesh", "Chor", "Pay", "Jum", "Shan")

/**
 * The first two list positions get fixed labels; later days are named by weekday. The date is
 * expected as year, month and day joined by hyphens.
 */
private fun weekdayLabel(date: String, index: Int): String = when (index) {
    0 -> "Bugun"
    1 -> "Ertaga"
    else -> try {
        val c = Calendar.getInstance()
        // Fewer than three hyphen-separated parts makes the destructuring throw, and a non-numeric
        // part makes toInt throw. Both cases land in the catch, which returns the raw date string.
        // Extra parts are ignored.
        val (y, m, d) = date.split("-")
        // Calendar months are zero-based, so the parsed month is shifted down by one; the time
        // fields kept from getInstance do not change the weekday.
        c.set(y.toInt(), m.toInt() - 1, d.toInt())
        WEEKDAYS[c.get(Calendar.DAY_OF_WEEK) - 1]
    } catch (_: Exception) { date }
}

/**
 * Shows the forecast for the given coordinates as a row of tiles, one per returned day.
 */
@Composable
fun WeatherCard(lat: Double, lng: Double) {
    // produceState starts at null and relaunches the load whenever lat or lng change. It replaces
    // value once Weather.forecast returns.
    val forecast by produceState<List<WeatherDay>?>(null, lat, lng) {
        value = Weather.forecast(lat, lng)
    }
    // While the forecast is null the composable returns early, so the card appears only after data
    // arrives.
    val days = forecast ?: return
    Surface(
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    ) {
        Column(Modifier.padding(vertical = 14.dp)) {
            Row(
                Modifier.padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.WbSunny, contentDescription = null,
                    tint = Color(0xFFF59E0B), modifier = Modifier.size(20.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text("Ob-havo prognozi", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                // The weighted spacer pushes the "7 kun" label to the right edge. That label is
                // fixed text and does not depend on the list size.
                Spacer(Modifier.weight(1f))
                Text(
                    "7 kun",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.height(12.dp))
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(horizontal = 14.dp),
            ) {
                // The list index goes to weekdayLabel, so the first two tiles get the fixed labels
                // instead of weekday names.
                itemsIndexed(days) { index, d ->
                    val s = wxStyle(d.code)
                    Column(
                        modifier = Modifier
                            .width(110.dp)
                            .clip(MaterialTheme.shapes.medium)
                            .background(s.bg)
                            .padding(vertical = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            weekdayLabel(d.date, index),
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.height(6.dp))
                        Icon(
                            s.icon,
                            contentDescription = d.label,
                            tint = s.iconTint,
                            modifier = Modifier.size(28.dp),
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            d.label,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                        )
                        Spacer(Modifier.height(4.dp))
                        // Shows maximum over minimum, so maxC 24 and minC 15 reads "24° / 15°".
                        Text(
                            "${d.maxC}° / ${d.minC}°",
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The rain line starts at 30 percent: 30 shows "Yomg'ir 30%", while 29
                        // shows nothing and leaves a shorter tile.
                        if (d.rainMaxPct >= 30) {
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "Yomg'ir ${d.rainMaxPct}%",
                                style = MaterialTheme.typography.labelSmall,
                                color = Color(0xFF2F6FD0),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows a booking summary with a QR code of its key fields. The dialog closes through onDismiss on
 * a dismiss request or from the bottom button.
 */
@Composable
fun BookingQrDialog(booking: BookingRequest, onDismiss: () -> Unit) {
    // QR matni: QUADANIA|bron raqami|dacha|kirish|chiqish|mehmonlar
    val payload = buildString {
        append("QUADANIA|")
        // The server-side ID is used when present, otherwise the local id. The text under the
        // image makes the same choice, so both agree.
        append(booking.remoteBookingId?.toString() ?: booking.id)
        append("|")
        append(booking.dachaId)
        append("|")
        append(booking.checkIn)
        append("|")
        append(booking.checkOut)
        append("|")
        append(booking.guests)
    }
    // The QR bitmap is rebuilt only when the payload text changes, not on every recomposition.
    val bmp = remember(payload) { qrBitmap(payload).asImageBitmap() }
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(
                modifier = Modifier.padding(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    booking.dachaName,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "${DateUtils.displayLabel(booking.checkIn)} — ${DateUtils.displayLabel(booking.checkOut)}" +
                        " • ${booking.guests} kishi",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(16.dp))
                // Modifier order matters here: clip, then a white background, then padding. This
                // puts the code on a white rounded square with a 6dp white margin, whatever the
                // theme colours.
                Image(
                    bitmap = bmp,
                    contentDescription = "Bron QR-kodi",
                    modifier = Modifier
                        .size(220.dp)
                        .clip(MaterialTheme.shapes.medium)
                        .background(Color.White)
                        .padding(6.dp),
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    "Bron raqami: " + (booking.remoteBookingId?.toString() ?: booking.id),
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    "Darvozada shu kodni dacha egasiga ko'rsating",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(14.dp))
                TextButton(onClick = onDismiss) { Text("Yopish") }
            }
        }
    }
}
