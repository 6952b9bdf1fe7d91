/*
 * Renders one message row of an owners' chat room from an OwnerMessage and a set of MutableState
 * holders that the caller owns and shares across rows. Two kinds end early: "referral" goes to
 * ReferralCard, and "reply" becomes a single status line. Every other message gets a swipeable row
 * with these parts in order: avatar and author header, a quoted reply preview, a dacha card,
 * media, text or sticker, and a reactions/time footer. A horizontal swipe sets quote and clears
 * editing. flashId is read to tint the row, and data is read to resolve the quoted message. Taps
 * are routed into actionMsg, photoView, videoPlay, profile state or the onOpenDacha callback.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.quadania.app.data.api.ApiClient
import com.quadania.app.data.model.DmTarget
import com.quadania.app.data.model.OwnerMessage
import com.quadania.app.data.model.OwnerReaction
import com.quadania.app.data.model.OwnerRoomMessages
import com.quadania.app.data.repository.DachaRepository
import com.quadania.app.ui.components.Text
import com.quadania.app.ui.theme.GlassFill
import com.quadania.app.ui.theme.GlassStroke
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

// Bitta xabar qatori: swipe-to-reply, reaksiya tasmasi, reply-bo‘lak, dacha-karta (klikda dacha sahifasi).
// [dm] bo‘lsa — 1-1 xona: avatar/ism yashiriladi.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun OwnerRoomItem(
    m: OwnerMessage, scope: CoroutineScope, dm: DmTarget?, repo: DachaRepository, roomKey: String,
    listState: LazyListState,
    replyTo: MutableState<OwnerMessage?>,
    data: MutableState<OwnerRoomMessages>,
    editing: MutableState<OwnerMessage?>,
    quote: MutableState<OwnerMessage?>,
    flashId: MutableState<Int?>,
    myUid: Long,
    profName: MutableState<DmTarget?>,
    profTarget: MutableState<DmTarget?>,
    info: MutableState<String?>,
    actionMsg: MutableState<OwnerMessage?>,
    onOpenDacha: (Int) -> Unit,
    photoView: MutableState<OwnerMessage?>,
    videoPlay: MutableState<OwnerMessage?>,
) {
    // A referral message shows only ReferralCard, whose callback puts this message into replyTo.
    // The return stops any of the normal row from being built.
    if (m.kind == "referral") {
        ReferralCard(m) { replyTo.value = m }
        return
    }
    // A "reply" kind is a one-line notice built from the nick and the dacha name, with "dacha"
    // used when the name is null. It has no swipe, reactions or timestamp.
    if (m.kind == "reply") {
        Text(
            "\u2705 ${m.nick}: «${m.dachaName ?: "dacha"}» \u2014 menda bo'sh",
            modifier = Modifier.padding(horizontal = 6.dp),
            color = Color(0xFF8FD0F2),
            style = MaterialTheme.typography.labelMedium
        )
        // This return matters, because without it a reply notice would also render as a full
        // message row below.
        return
    }
    // isMine picks the side of the row: End for own messages, Start for others. It also turns off
    // the avatar and header and switches the bubble to the blue gradient.
    val isMine = m.mine
    // accent is reused for the avatar, the name, the bubble border, the voice bubble and the
    // fallback quote stripe, so every part tied to this author shares one color.
    val accent = ownerColor(m.uid)
    // The card needs both an id and a name. A message with only dachaId shows no card, so the open
    // button below never runs with a missing name.
    val hasDacha = m.dachaId != null && m.dachaName != null
    // Swipe orqali javob berish uchun surilish holati.
    val swipeOffset = remember(m.id) { mutableStateOf(0f) }
    // CompositionLocals can only be read during composition. So haptic and density are captured
    // here and then used inside the pointerInput gesture coroutine and the draw lambda.
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    // The threshold is held in pixels, because drag deltas arrive in pixels. The same value is the
    // clamp in onHorizontalDrag, so a drag pinned at the clamp always meets the >= test on
    // release.
    val trigger = with(density) { 64.dp.toPx() }
    // flashed is true for just one row at a time, since flashId holds a single id. While it is
    // set, the row gets a translucent blue rounded background.
    val flashed = flashId.value == m.id
    // Modifier order matters here. drawBehind comes before offset, so the reply arrow is drawn in
    // the unshifted bounds and stays in place. The background comes after offset, so the flash
    // tint moves with the content.
    Row(
        Modifier
            .fillMaxWidth()
            // Swipe-to-reply indikator fonida: surilganda ortida ↩ ikonkasi ko'rinadi.
            .drawBehind {
                // Nothing is drawn while the offset is exactly 0f. That holds at rest and after
                // every drag end or cancel resets it.
                val o = swipeOffset.value
                if (o != 0f) {
                    // Opacity grows linearly with the drag and is capped at the trigger. At
                    // density 2 the trigger is 128 px, so a 64 px drag gives alpha = 0.5.
                    val alpha = (abs(o) / trigger).coerceIn(0f, 1f)
                    // The arrow center follows 40% of the drag, measured from the edge it is
                    // pulled away from. With o = 100 px, cx = 40. On a 400 px row with o = -100,
                    // cx = 400 - 40 = 360.
                    val cx = if (o > 0) o * 0.4f else size.width + o * 0.4f
                    // A faint 20 dp disc sits behind the arrow. Its opacity is 0.18 times the drag
                    // alpha, so it is invisible at rest and reaches 0.18 at the threshold.
                    drawCircle(Color.White.copy(alpha = 0.18f * alpha), 20.dp.toPx(), Offset(cx, size.height / 2f))
                    // This is the arrow shaft: a horizontal 12 dp line centered on cx at
                    // mid-height, drawn with a 1 px stroke.
                    drawLine(
                        Color.White.copy(alpha = 0.85f * alpha), Offset(cx - 6.dp.toPx(), size.height / 2f),
                        Offset(cx + 6.dp.toPx(), size.height / 2f), 1f
                    )
                    // The upper stroke of the arrowhead runs from 6 dp above center down to the
                    // left tip at cx - 6 dp.
                    drawLine(
                        Color.White.copy(alpha = 0.85f * alpha), Offset(cx, size.height / 2f - 6.dp.toPx()),
                        Offset(cx - 6.dp.toPx(), size.height / 2f), 1f
                    )
                    // The lower stroke mirrors the upper one, from 6 dp below center to the same
                    // left tip, so the head points left in both swipe directions.
                    drawLine(
                        Color.White.copy(alpha = 0.85f * alpha), Offset(cx, size.height / 2f + 6.dp.toPx()),
                        Offset(cx - 6.dp.toPx(), size.height / 2f), 1f
                    )
                }
            }
            // Gorizontal surish
            .offset(SwipeOffset(swipeOffset))
            // Yetarlicha surilsa — xabar javob uchun tanlanadi
            .pointerInput(m.id) {
                // The gesture block is keyed on m.id, so it restarts when the row shows a
                // different message. change.consume() in onHorizontalDrag keeps the drag from
                // reaching other handlers.
                detectHorizontalDragGestures(
                    onDragEnd = {
                        if (abs(swipeOffset.value) >= trigger) {
                            // Haptic feedback fires only when the release distance reaches the
                            // threshold in either direction. A shorter drag just snaps back to 0.
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            // editing is cleared before quote is set, so a successful swipe leaves
                            // this message as the quoted one and no message in edit state.
                            editing.value = null
                            // quote, not replyTo, is what a swipe fills. replyTo is written only
                            // by the referral card callback above.
                            quote.value = m
                        }
                        swipeOffset.value = 0f
                    },
                    onDragCancel = { swipeOffset.value = 0f },
                    onHorizontalDrag = { change, dragAmount ->
                        change.consume()
                        swipeOffset.value = (swipeOffset.value + dragAmount).coerceIn(-trigger, trigger)
                    }
                )
            }
            .background(if (flashed) Color(0x408FD0F2) else Color.Transparent, RoundedCornerShape(18.dp))
            .padding(start = 0.dp, end = 4.dp),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        // The avatar appears only for other people's messages in a group room, because dm is null
        // there. Tapping it passes the message, myUid and both profile states to openProfile.
        if (!isMine && dm == null) { // avatar — DM'da yashirilgan; bosilsa profil
            Box(
                Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(accent)
                    .clickable { openProfile(m, myUid, profName, profTarget) },
                contentAlignment = Alignment.Center
            ) {
                // The initials are the first two characters of the nick, uppercased. A
                // one-character nick gives one letter, and an empty nick gives an empty circle.
                Text(
                    m.nick.take(2).uppercase(),
                    color = Color(0xFF0B0B1A), fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            // This 8 dp gap exists only together with the avatar. Own messages and DM messages
            // start flush.
            Spacer(Modifier.width(8.dp))
        }
        // The column aligns to End for own messages, so the quote, card, media and footer all hug
        // the right edge. The 4 dp spacing separates each section.
        Column(
            horizontalAlignment = if (isMine) Alignment.End else Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Muallif nomi/@nick/dachalari — bubble ustida. O'z xabarida va DM'da yashirilgan.
            if (!isMine && dm == null) {
                // The header width is capped at 260 dp, so a long name or dacha list ellipsizes
                // instead of widening the row.
                Column(Modifier.widthIn(max = 260.dp), horizontalAlignment = Alignment.Start) {
                    // The display name falls back to the nick when name is null or blank.
                    Text(
                        m.name?.takeIf { it.isNotBlank() } ?: m.nick,
                        color = accent, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelLarge
                    )
                    // @nick va/yoki egasi dachalari
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // @nick is shown only when a real name differs from the nick. When name
                        // equals nick, the header shows that value once.
                        val hasName = !m.name.isNullOrBlank() && m.name != m.nick
                        if (hasName) {
                            // weight(1f, fill = false) lets the nick and the dacha label share the
                            // row and shrink with ellipsis, without forcing either one to take up
                            // space it doesn't need.
                            Text(
                                "@${m.nick}",
                                color = Color.White.copy(alpha = 0.5f),
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f, fill = false),
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                        // Only the first dacha is named, and the rest are counted. ["A","B","C"]
                        // gives "🏡 A +2", and a single entry shows no counter.
                        if (m.ownerDachas.isNotEmpty()) {
                            // The separator is added only when @nick is shown before the label.
                            // Otherwise the label starts the line.
                            val prefix = if (hasName) "  ·  " else ""
                            // The label keeps its own 0.65 alpha and one-line ellipsis, so it
                            // stays readable next to the dimmer @nick.
                            Text(
                                "${prefix}🏡 ${m.ownerDachas.first()}" + if (m.ownerDachas.size > 1) " +${m.ownerDachas.size - 1}" else "",
                                color = Color.White.copy(alpha = 0.65f),
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f, fill = false),
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }
            // Reply-bo'lak: kimga javob berilgani aniq ko'rsatiladi. Bo'lakka bosilsa o'sha xabarga
            // sakraydi va uni ajratib ko'rsatadi.
            if (!m.replyNick.isNullOrBlank()) {
                // The quoted message is resolved against the currently loaded list each time this
                // row composes. If it is not loaded, refMsg is null and the stored replyText is
                // used.
                val refMsg = data.value.messages.firstOrNull { it.id == m.refId }
                // The order here is a priority: non-blank text comes first, then voice, video,
                // image, dacha, and finally a generic label. A captioned image previews its
                // caption.
                val previewText = when {
                    // The text branch wins even when media is present, so the label fallbacks
                    // below apply only to messages with blank text.
                    refMsg != null && refMsg.text.isNotBlank() -> refMsg.text
                    // The voice, video and image labels follow the same order as the icon lookup,
                    // so label and icon agree when the text is blank.
                    refMsg != null && refMsg.voice != null -> "Ovozli xabar"
                    refMsg != null && refMsg.video != null -> "Video xabar"
                    refMsg != null && refMsg.img != null -> "Rasm"
                    // The dacha branch uses the quoted message's dacha name, independent of this
                    // message's own hasDacha.
                    refMsg != null && refMsg.dachaName != null -> "Dacha: ${refMsg.dachaName}"
                    // "Xabar" is the fallback when the quoted message is loaded but has no text,
                    // media or dacha.
                    refMsg != null -> "Xabar"
                    else -> m.replyText ?: ""
                }
                // The icon is chosen separately and ignores text. So a captioned voice note shows
                // its caption with the mic icon. When refMsg is null there is no icon.
                val previewIcon = when {
                    refMsg?.voice != null -> Glyph.Mic
                    refMsg?.video != null -> Glyph.Video
                    refMsg?.img != null   -> Glyph.Photo
                    refMsg?.dachaName != null -> Glyph.House
                    else -> null
                }
                // The stripe and quoted nick take the quoted author's color. If that message isn't
                // loaded, they fall back to this message's accent.
                val quoteColor = refMsg?.let { ownerColor(it.uid) } ?: accent
                // IntrinsicSize.Min sizes the row to its content height, so the 4 dp stripe's
                // fillMaxHeight matches the text column instead of stretching.
                Row(
                    Modifier
                        .widthIn(max = 270.dp)
                        .height(IntrinsicSize.Min)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.White.copy(alpha = 0.10f))
                        // The index is looked up at tap time, because the list may have
                        // changed since composition. The highlight is set only after the
                        // scroll animation finishes, and cleared 1.4 s later. If the referenced
                        // message is not in the loaded list, an info message is shown instead.
                        .clickable(onClick = ScrollToMessageAction(scope, listState, m, data, flashId, info))
                ) {
                    // Chap tomonda xabar avtori rangidagi chiziq
                    Box(Modifier.width(4.dp).fillMaxHeight().background(quoteColor))
                    // The padding keeps the nick and preview clear of the stripe and the rounded
                    // corners.
                    Column(Modifier.padding(start = 10.dp, end = 10.dp, top = 6.dp, bottom = 6.dp)) {
                        // The elvis operator only satisfies the type here, because this block runs
                        // only when replyNick is not blank.
                        Text(
                            m.replyNick ?: "",
                            color = quoteColor,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelMedium
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The icon and its 4 dp spacer are added together, so a text-only
                            // preview has no leading gap.
                            previewIcon?.let {
                                GlyphIcon(it, Color.White.copy(alpha = 0.75f), 14.dp)
                                Spacer(Modifier.width(4.dp))
                            }
                            // The preview is limited to two lines with ellipsis, so a long quoted
                            // text cannot push the bubble down.
                            Text(
                                previewText, color = Color.White.copy(alpha = 0.85f),
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
            // Taps on the card body go to ActionMessageMenuSelect, built from m and actionMsg. The
            // "Dachani ko'rish" button has its own clickable, which takes the taps that land on
            // it.
            if (hasDacha) {
                // Dacha kartasi: rasm, holat/narx yorliqlari, nom va dacha sahifasiga o'tish tugmasi.
                Column(
                    Modifier
                        .width(260.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(Color.White.copy(alpha = 0.12f))
                        .border(1.dp, GlassStroke, RoundedCornerShape(24.dp))
                        .clickable(onClick = ActionMessageMenuSelect(m, actionMsg))
                ) {
                    // The 150 dp header holds the photo, or a gradient with a house emoji when
                    // dachaPhoto is null. Badges are aligned on top of it.
                    Box(Modifier.fillMaxWidth().height(150.dp)) {
                        // Rasm (bor bo'lsa)
                        if (m.dachaPhoto != null) {
                            // The dacha photo is resolved with ApiClient.photoUrl. Message media
                            // below uses ApiClient.absUrl instead.
                            AsyncImage(
                                model = ApiClient.photoUrl(m.dachaPhoto),
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize()
                            )
                        } else {
                            // The placeholder fills the same 150 dp box, so cards with and without
                            // photos line up.
                            Box(
                                Modifier
                                    .fillMaxSize()
                                    .background(Brush.linearGradient(listOf(Color(0xFF0B6FA4), Color(0xFF7C3AED)))),
                                contentAlignment = Alignment.Center
                            ) { Text("🏡", style = MaterialTheme.typography.displaySmall) }
                        }

                        // Holat (bo'sh/band) + "Yangi" yorlig'i
                        Row(
                            Modifier.align(Alignment.TopStart).padding(10.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // dachaFree has three states: null shows no badge, true shows a green
                            // "Bugun bo'sh" and false shows a red "Bugun band".
                            m.dachaFree?.let { free ->
                                Text(
                                    if (free) "Bugun bo'sh" else "Bugun band",
                                    color = Color.White, fontWeight = FontWeight.ExtraBold,
                                    style = MaterialTheme.typography.labelMedium,
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(if (free) Color(0xFF10B981) else Color(0xFFEF4444))
                                        .padding(horizontal = 9.dp, vertical = 3.dp)
                                )
                            }
                            // The "Yangi" badge sits beside the status badge in the same top-start
                            // row, 6 dp apart.
                            if (m.dachaNew) Text(
                                "Yangi", color = Color.White, fontWeight = FontWeight.ExtraBold,
                                style = MaterialTheme.typography.labelMedium,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(Color(0xFF0B6FA4))
                                    .padding(horizontal = 9.dp, vertical = 3.dp)
                            )
                        }
                        // Narx
                        m.dachaPrice?.let { p ->
                            val price = "%,d".format(p).replace(',', ' ')
                            // The price is formatted with grouping and then commas are swapped for
                            // spaces. Under comma grouping, 1500000 becomes "1,500,000" and then
                            // "1 500 000".
                            Text(
                                price, color = Color.White, fontWeight = FontWeight.ExtraBold,
                                style = MaterialTheme.typography.labelLarge,
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(10.dp)
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(Color(0xFFFF6F4B))
                                    .padding(horizontal = 10.dp, vertical = 4.dp)
                            )
                        }
                    }

                    // Nom + lokatsiya
                    Column(
                        Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The name gets up to two lines. Its elvis fallback is only for the type,
                        // because hasDacha already requires dachaName.
                        Text(
                            m.dachaName ?: "",
                            color = Color.White, fontWeight = FontWeight.ExtraBold,
                            maxLines = 2, overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleMedium
                        )
                        // The location line is skipped when dachaLoc is null or blank, so no lone
                        // pin appears.
                        if (!m.dachaLoc.isNullOrBlank())
                            Text("📍 ${m.dachaLoc}", color = Color.White.copy(alpha = 0.75f), style = MaterialTheme.typography.bodySmall)

                        // Pastki asosiy tugma — dacha sahifasiga o'tadi
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(Brush.linearGradient(listOf(Color(0xFF1E8BC3), Color(0xFF0B6FA4))))
                                .clickable { m.dachaId?.let(onOpenDacha) }
                                .padding(vertical = 9.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // This button passes dachaId to onOpenDacha, and the ?.let skips the
                            // call if the id is null at click time.
                            Text("Dachani ko'rish", color = Color.White, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            // ── Rasm: bosilsa — to'liq ko'rish, uzoq bosilsa — amallar menyusi
            m.img?.let { img ->
                AsyncImage(
                    model = ApiClient.absUrl(img), contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .width(240.dp)
                        .heightIn(max = 300.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .border(1.dp, GlassStroke, RoundedCornerShape(22.dp))
                        .combinedClickable(
                            onLongClick = ActionMessagePhotoSelect(m, actionMsg),
                            onClick = PhotoViewSelect(m, photoView)
                        )
                )
            }
            // ── Video xabar: yumaloq preview; bosilsa ijro etiladi
            m.video?.let { v ->
                OwnerVideoCircle(
                    ApiClient.absUrl(v), m.videoDur, 150.dp, isMine,
                    VideoPlaySelect(m, videoPlay),
                    ActionMessageVideoSelect(m, actionMsg)
                )
            }
            // ── Ovozli xabar: avtor rangida
            m.voice?.let { v ->
                OwnerVoiceBubble(
                    ApiClient.absUrl(v), m.voiceDur, isMine, accent,
                    ActionMessageVoiceSelect(m, actionMsg)
                )
            }
            // Sticker → katta emoji, bubble'siz; bosilsa — amallar menyusi
            if (m.text.isNotBlank() && isStickerText(m.text)) {
                // Sticker text is trimmed and drawn at 64 sp with no bubble. A tap writes this
                // message straight into actionMsg.
                Text(m.text.trim(), fontSize = 64.sp,
                    modifier = Modifier.clickable { actionMsg.value = m }.padding(horizontal = 6.dp))
            } else if (m.text.isNotBlank()) {
                // Regular text gets a bubble capped at 290 dp. Own messages have the blue gradient
                // and a transparent border, while others have the glass fill with a 55% accent
                // border.
                Column(
                    Modifier
                        .widthIn(max = 290.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(
                            if (isMine) {
                                // This gradient uses the same two colors as the dacha button, so
                                // own bubbles match that style.
                                Brush.linearGradient(listOf(Color(0xFF1E8BC3), Color(0xFF0B6FA4)))
                            } else {
                                // A two-stop gradient of the same color gives a solid fill. Both
                                // branches then produce a Brush for the same background call.
                                Brush.linearGradient(listOf(GlassFill, GlassFill))
                            }
                        )
                        .border(1.dp, if (isMine) Color.Transparent else accent.copy(alpha = 0.55f), RoundedCornerShape(20.dp))
                        .clickable(onClick = ActionMessageSelect(m, actionMsg))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    // @mention'lar ajratilgan matn
                    if (m.text.isNotBlank()) {
                        // mentionText turns the raw text into the styled text drawn inside the
                        // bubble.
                        Text(mentionText(m.text), color = Color.White)
                    }
                }
            }
            // Reaksiyalar va vaqt
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // One chip is drawn per reaction. Chips the current user added (r.me) get a blue
                // tint. A tap passes the message, the reaction, the room context and the shared
                // list state to toggleReaction.
                m.reactions.forEach { r: OwnerReaction ->
                    Surface(
                        modifier = Modifier.clickable { toggleReaction(scope, m, r, dm, repo, roomKey, listState, data) },
                        shape = RoundedCornerShape(12.dp),
                        color = if (r.me) Color(0x880B6FA4) else GlassFill
                    ) { OwnerReactionChip(r) }
                }
                // The time comes from hhmmLocal(createdAt), and edited messages get a "·
                // tahrirlangan" suffix. With no reactions, the row holds only this label.
                Text(
                    hhmmLocal(m.createdAt) + (if (m.edited) " \u00b7 tahrirlangan" else ""),
                    color = Color.White.copy(alpha = 0.5f),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
