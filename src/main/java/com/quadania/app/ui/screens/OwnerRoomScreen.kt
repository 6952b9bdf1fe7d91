/*
 * Shows an owners' group room, or a one-to-one chat when a DmTarget is given, built with Jetpack
 * Compose. OwnerRoomScreen keeps all screen state in remembered MutableState holders and passes
 * them into top-level helpers, which write results back into them. Every server call is routed by
 * the same test: a non-null target goes to the repository's dm methods, otherwise to the room
 * methods keyed by roomKey. After a send, edit, delete, reply or referral, the room is reloaded
 * through refresh, which replaces the message list and scrolls on the main thread. A loop also
 * reloads the list every five seconds while the screen is shown.
 */
package com.quadania.app.ui.screens

import android.content.Context
import android.media.MediaRecorder
import android.net.Uri
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.quadania.app.data.api.ApiClient
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.model.DmProfile
import com.quadania.app.data.model.DmTarget
import com.quadania.app.data.model.OwnerDachaRef
import com.quadania.app.data.model.OwnerMessage
import com.quadania.app.data.model.OwnerReaction
import com.quadania.app.data.model.OwnerRoomMessages
import com.quadania.app.data.model.OwnerSendRequest
import com.quadania.app.data.model.ReferralMeta
import com.quadania.app.data.repository.DachaRepository
import com.quadania.app.ui.components.Text
import com.quadania.app.ui.theme.ChatDark
import com.quadania.app.ui.theme.GlassFill
import com.quadania.app.util.ImageCodec
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

/* Amallar menyusidagi tezkor reaksiyalar. */
private val QUICK_REACTIONS = listOf("👍", "❤️", "😂", "🔥", "😮", "🙏")

/* Mualliflar ranglari: bir xil uid — bir xil rang. */
private val OWNER_COLORS = listOf(
    Color(0xFF8FD0F2), Color(0xFFFF8A68), Color(0xFF34D399), Color(0xFFFBBF24),
    Color(0xFFC4B5FD), Color(0xFFF472B6), Color(0xFF5EEAD4), Color(0xFFFCA5A5),
)

/**
 * Taking the remainder by the palette size (8) gives a value from -7 to 7, and abs turns a
 * negative uid's remainder into a valid index. For example, uid 13 gives 13 % 8 = 5, which is the
 * pink entry, and uid -3 gives -3, which becomes index 3. A given uid always maps to the same
 * colour.
 */
fun ownerColor(uid: Long): Color = OWNER_COLORS[abs((uid % OWNER_COLORS.size).toInt())]

/* Server vaqti (UTC, "yyyy-MM-dd HH:mm:ss") qurilma vaqtida "HH:mm"; o'qilmasa bo'sh. */
fun hhmmLocal(createdAt: String?): String {
    // Replacing 'T' lets an ISO-style value with a T separator parse like the space form. take(19)
    // keeps exactly the "yyyy-MM-dd HH:mm:ss" characters and drops any fraction or zone suffix
    // after the seconds. A null input returns "" at once.
    val raw = createdAt?.replace('T', ' ')?.take(19) ?: return ""
    // Any parse exception falls through to getOrDefault and yields "", so an unreadable timestamp
    // shows no time instead of crashing the row.
    return runCatching {
        // A fresh pair of formatters is built on every call, so no SimpleDateFormat instance is
        // ever shared between callers. Only the parser is pinned to UTC.
        val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // The output formatter has no zone set, so it uses the device's default zone. This is what
        // turns the server's UTC time into local "HH:mm". The !! only satisfies Kotlin's nullable
        // return type of parse.
        SimpleDateFormat("HH:mm", Locale.US).format(utc.parse(raw)!!)
    }.getOrDefault("")
}

/* Matndagi @nik'lar ajratib ko'rsatiladi. */
fun mentionText(text: String): AnnotatedString = buildAnnotatedString {
    // last is the index just past the previous mention. Text between mentions is copied plain from
    // there.
    var last = 0
    // A mention is "@" followed by at least one letter, digit, underscore or dot, so a lone "@"
    // stays plain. For example, in "hi @ali_1, ok" the plain parts are "hi " and ", ok", and the
    // bold part is "@ali_1", because the comma ends the match. A trailing dot, as in "@ali.", is
    // taken into the mention.
    Regex("@[A-Za-z0-9_.]+").findAll(text).forEach { m ->
        append(text.substring(last, m.range.first))
        // Each pushStyle is matched by the pop below, so the colour and bold apply only to the
        // mention itself and not to the text after it.
        pushStyle(SpanStyle(color = Color(0xFF8FD0F2), fontWeight = FontWeight.Bold))
        append(m.value)
        pop()
        // The match range is inclusive, so the next plain segment starts one character past its
        // last index.
        last = m.range.last + 1
    }
    // This appends the tail after the final mention. When there are no mentions, it appends the
    // whole text unstyled.
    append(text.substring(last))
}

@Composable
fun OwnerReactionChip(r: OwnerReaction) {
    // The chip shows only the emoji and count. Handling taps is left to whoever wraps the chip.
    Text("${r.emoji} ${r.count}", color = Color.White, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        style = MaterialTheme.typography.labelMedium)
}

/* Reaksiya chipi bosildi: o'sha reaksiya qo'yiladi/olinadi, xona yangilanadi. */
fun toggleReaction(
    scope: CoroutineScope, m: OwnerMessage, r: OwnerReaction, dm: DmTarget?, repo: DachaRepository, roomKey: String,
    listState: LazyListState, data: MutableState<OwnerRoomMessages>,
) {
    // This launches in the caller's scope and returns at once. It passes the chip's emoji, not the
    // reaction object, to reactAndRefresh along with the routing target and the shared list state.
    scope.launch { reactAndRefresh(m, r.emoji, dm, repo, roomKey, listState, data) }
}

/* Muallif profilini ochadi; o'sha nishon bilan shaxsiy suhbat ham boshlanadi. */
fun openProfile(m: OwnerMessage, myUid: Long, profName: MutableState<DmTarget?>, profTarget: MutableState<DmTarget?>) {
    // tid is the viewer's own uid and otherTid is the message author. dachaId is 0 because this
    // chat is opened from a person, not a listing. The subtitle prefers a non-blank display name
    // and falls back to the nick.
    val t = DmTarget(tid = myUid, dachaId = 0, otherTid = m.uid, subtitle = m.name?.takeIf { it.isNotBlank() } ?: m.nick)
    // Both holders get the same object. profTarget opens the profile dialog and drives its
    // loading, and profName supplies the fallback title while the profile is still null.
    profName.value = t
    profTarget.value = t
}

// ── Xona / DM so'rovlari: [target] bo'lsa shaxsiy suhbat, aks holda guruh xonasi [roomKey]. null — muvaffaqiyat.
suspend fun apiSend(target: DmTarget?, repo: DachaRepository, roomKey: String, req: OwnerSendRequest): String? =
    if (target != null) repo.dmSend(target, req) else repo.ownerRoomSend(roomKey, req)

/**
 * Edits name the message only by id: the room branch takes no roomKey, while the DM branch also
 * needs the target.
 */
suspend fun apiEdit(target: DmTarget?, repo: DachaRepository, id: Int, text: String): String? =
    if (target != null) repo.dmEdit(target, id, text) else repo.ownerEdit(id, text)

/**
 * Deletion follows the same routing, but its result is a Boolean rather than error text.
 */
suspend fun apiDelete(target: DmTarget?, repo: DachaRepository, id: Int): Boolean =
    if (target != null) repo.dmDelete(target, id) else repo.ownerDelete(id)

/**
 * Reactions are routed the same way and also return a Boolean. Callers here pass one emoji per
 * call.
 */
suspend fun apiReact(target: DmTarget?, repo: DachaRepository, id: Int, emoji: String): Boolean =
    if (target != null) repo.dmReact(target, id, emoji) else repo.ownerReact(id, emoji)

/* Xabarlarni qayta yuklaydi; oxirgi xabar yangi bo'lsa oxiriga suriladi. Xatoda eski ro'yxat qoladi. */
suspend fun refresh(
    target: DmTarget?, repo: DachaRepository, roomKey: String, listState: LazyListState, data: MutableState<OwnerRoomMessages>,
) {
    // A DM thread is fetched by its target, and a room by roomKey. Both return the same
    // OwnerRoomMessages shape, so the rest of the code treats them alike.
    val fresh = (if (target != null) repo.dmThread(target) else repo.ownerRoomMessages(roomKey)) ?: return
    // Ro'yxat asosiy oqimda yangilanadi va suriladi, javob qaysi oqimda kelgan bo'lmasin.
    withContext(Dispatchers.Main) {
        // This is captured before data is overwritten. An empty previous list marks the initial
        // load, which selects the instant scroll below.
        val first = data.value.messages.isEmpty()
        // "Grew" means the last message id changed. For example, if the old last id is 41 and the
        // fresh one is 42, that counts as grown. Going from empty to non-empty also counts, since
        // null differs from any id. Both lists being empty does not count.
        val grew = fresh.messages.lastOrNull()?.id != data.value.messages.lastOrNull()?.id
        // The list is replaced even when it did not grow, so edits, reactions and stats still
        // appear without a scroll.
        data.value = fresh
        // The empty check keeps the scroll below from targeting index -1. For example, if the last
        // message is deleted and nothing is left, the grew flag is true but no scroll happens.
        if (!grew || fresh.messages.isEmpty()) return@withContext
        // Birinchi yuklashda darhol, keyin silliq suriladi.
        if (first) listState.scrollToItem(fresh.messages.size - 1) else listState.animateScrollToItem(fresh.messages.size - 1)
    }
}

/* Mijoz so'rovi kartasi: sanalar, mehmonlar, byudjet, joy, izoh va dacha taklif qilgan egalar. */
@Composable
fun ReferralCard(m: OwnerMessage, onReply: () -> Unit) {
    // A card with no meta renders with ReferralMeta's default values instead of failing, so every
    // line below still has something to show.
    val meta = m.meta ?: ReferralMeta()
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(GlassFill)
            .border(1.dp, Color(0xFFFF8A68), RoundedCornerShape(20.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The header uses the same name rule as elsewhere: a non-blank name, otherwise the nick.
        Text("📋 Mijoz so'rovi · ${m.name?.takeIf { it.isNotBlank() } ?: m.nick}", color = Color(0xFFFF8A68), fontWeight = FontWeight.ExtraBold)
        if (m.text.isNotBlank()) Text(m.text, color = Color.White)
        // The dates and guest count are always shown, even when blank, while budget, location and
        // note appear only when non-blank.
        Text("📅 ${meta.dateFrom} — ${meta.dateTo}", color = Color.White)
        Text("👥 ${meta.guests} kishi", color = Color.White)
        if (meta.budget.isNotBlank()) Text("💰 ${meta.budget}", color = Color.White)
        if (meta.location.isNotBlank()) Text("📍 ${meta.location}", color = Color.White)
        if (meta.note.isNotBlank()) Text("📝 ${meta.note}", color = Color.White.copy(alpha = 0.8f))
        // There is one line per owner who answered the request. A reply without a dacha name shows
        // the word "dacha" instead.
        m.replies.forEach { Text("✅ ${it.nick}: «${it.dachaName ?: "dacha"}»", color = Color(0xFF8FD0F2), style = MaterialTheme.typography.labelMedium) }
        // Only cards written by someone else offer the reply button, so owners cannot answer their
        // own requests. What the button does is up to the caller.
        if (!m.mine) Button(onClick = onReply) { Text("Menda bo'sh dacha bor") }
        // The time comes from hhmmLocal, so an unreadable createdAt leaves this line empty.
        Text(hhmmLocal(m.createdAt), color = Color.White.copy(alpha = 0.5f), style = MaterialTheme.typography.labelSmall)
    }
}

// Egalar xonasi yoki ([dm] bo'lsa) 1-1 shaxsiy suhbat: xabarlar, yozish paneli, ovoz va video-kruzhok,
// emoji/stikerlar, amallar menyusi, rasm va video ko'rish, mijoz so'rovi, suhbatdosh profili va bahosi.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OwnerRoomScreen(
    roomKey: String,
    title: String,
    dm: DmTarget?,
    onBack: () -> Unit,
    onOpenDacha: (Int) -> Unit,
    onOpenDm: (DmTarget) -> Unit,
) {
    val ctx = LocalContext.current
    // This is read once per composition. Without a stored account the uid is 0, and that value is
    // then used as the viewer's id in profile targets and item rendering.
    val myUid = remember { LocalStore.get(ctx).getAccountUserId() ?: 0L }
    // One repository instance lives for as long as the screen stays composed, and every helper
    // below shares it.
    val repo = remember { DachaRepository() }
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val listState = rememberLazyListState()
    // The list starts empty, which is what makes refresh treat its first successful load as
    // "first" and scroll instantly.
    val data = remember { mutableStateOf(OwnerRoomMessages()) }
    // This becomes true after the first refresh attempt returns, whether or not it succeeded. It
    // decides between the spinner and the empty-room text.
    val loaded = remember { mutableStateOf(false) }
    // This holds the referral card being answered. While it is set, the dacha picker dialog is
    // shown.
    val replyTo = remember { mutableStateOf<OwnerMessage?>(null) }
    // Editing and quote are kept mutually exclusive by the action menu: choosing one clears the
    // other.
    val editing = remember { mutableStateOf<OwnerMessage?>(null) }
    val quote = remember { mutableStateOf<OwnerMessage?>(null) }
    val flashId = remember { mutableStateOf<Int?>(null) }
    val profName = remember { mutableStateOf<DmTarget?>(null) }
    val profTarget = remember { mutableStateOf<DmTarget?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    // A non-null value opens the message action dialog for that message.
    val actionMsg = remember { mutableStateOf<OwnerMessage?>(null) }
    val photoView = remember { mutableStateOf<OwnerMessage?>(null) }
    val videoPlay = remember { mutableStateOf<OwnerMessage?>(null) }
    val draft = remember { mutableStateOf("") }
    // This is set true before a send is launched and back to false when it ends. It disables the
    // send button so a second tap cannot start a duplicate request.
    val sending = remember { mutableStateOf(false) }
    val attachDacha = remember { mutableStateOf<OwnerDachaRef?>(null) }
    val photoUri = remember { mutableStateOf<Uri?>(null) }
    val showEmoji = remember { mutableStateOf(false) }
    val showAttach = remember { mutableStateOf(false) }
    val pickDacha = remember { mutableStateOf(false) }
    val showReferral = remember { mutableStateOf(false) }
    // Ovoz / video-kruzhok yozuvi
    val videoMode = remember { mutableStateOf(false) }
    // Locked means a hold recording continues after the finger lifts and waits for the cancel or
    // send buttons.
    val locked = remember { mutableStateOf(false) }
    val holdCancel = remember { mutableStateOf(false) }
    val videoHold = remember { mutableStateOf(false) }
    val videoActive = remember { mutableStateOf(false) }
    // This is the SystemClock.elapsedRealtime() value at the start of recording. The timer effect
    // measures recSecs from it.
    val recStartMs = remember { mutableStateOf(0L) }
    val recording = remember { mutableStateOf(false) }
    // The live MediaRecorder is kept here so the dispose effect can stop and release it if the
    // screen closes mid-recording.
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val recSecs = remember { mutableStateOf(0) }
    val front = remember { mutableStateOf(true) }
    // The permission callbacks are empty. The launchers themselves are handed to roomHoldGesture.
    val camPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // A cancelled pick returns null, which keeps any photo already chosen.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) photoUri.value = uri }

    // Ochilganda yuklanadi, so'ng har 5 soniyada yangilanadi (boshqalarning xabarlari).
    LaunchedEffect(roomKey, dm) {
        // This effect is keyed on roomKey and dm, so opening another room or chat cancels the loop
        // and starts a new one. It runs until the screen leaves composition.
        while (true) {
            refresh(dm, repo, roomKey, listState, data)
            // This is set after every pass, including a failed one, so the spinner disappears
            // after the first attempt even if the server is unreachable.
            loaded.value = true
            delay(5_000)
        }
    }
    // The effect restarts whenever either flag changes. The loop ends once neither a voice nor a
    // video recording is active.
    LaunchedEffect(recording.value, videoActive.value) {
        while (recording.value || videoActive.value) {
            // Integer division floors the value to whole seconds. For example, 2,600 ms elapsed
            // shows as 2. Polling every 250 ms keeps the display within a quarter second of the
            // real time.
            recSecs.value = ((SystemClock.elapsedRealtime() - recStartMs.value) / 1000).toInt()
            delay(250)
        }
    }
    // Ekrandan chiqilganda ochiq qolgan mikrofon yopiladi.
    DisposableEffect(Unit) {
        // stop() is wrapped because MediaRecorder throws when stopped without valid recorded data.
        // release() still runs, and the holder is cleared either way.
        onDispose { recorder.value?.let { runCatching { it.stop() }; it.release() }; recorder.value = null }
    }
    // Back is intercepted only while an overlay is open, and one press closes one layer in the
    // order photo, then video, then emoji panel. When none is open, back goes to the normal
    // handler.
    BackHandler(photoView.value != null || videoPlay.value != null || showEmoji.value) {
        when {
            photoView.value != null -> photoView.value = null
            videoPlay.value != null -> videoPlay.value = null
            else -> showEmoji.value = false
        }
    }
    // locked is cleared first so the lock buttons vanish at once. holdEnd then receives the cancel
    // flag, which is true for "Bekor qilish" and false for sending.
    val endHold: (Boolean) -> Unit = { cancel ->
        locked.value = false
        holdEnd(recording, recStartMs, recorder, info, recSecs, scope, sending, quote, dm, repo, roomKey, listState, data,
            videoHold, holdCancel, cancel)
    }

    ChatDark {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Box(Modifier.fillMaxSize()) {
                Column(Modifier.fillMaxSize()) {
                    TopAppBar(
                        title = {
                            Column(Modifier.clickable(enabled = dm != null) { profName.value = dm; profTarget.value = dm }) {
                                Text(title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                val st = data.value.stats
                                // A DM always shows a fixed label. A room shows member and online
                                // counts once stats arrive, and no subtitle before that.
                                val sub = if (dm != null) "Shaxsiy suhbat" else st?.let { "${it.members} a'zo · ${it.online} onlayn" }
                                sub?.let { Text(it, color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall) }
                            }
                        },
                        navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "Orqaga") } },
                        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
                    )
                    // weight(1f) gives the list all the height left between the app bar and the
                    // composer.
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        LazyColumn(
                            Modifier.fillMaxSize(),
                            state = listState,
                            contentPadding = PaddingValues(12.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Keying items by id keeps each row's state attached to its message
                            // across the five-second reloads. LazyColumn requires these keys to be
                            // unique.
                            items(data.value.messages, key = { it.id }) { m ->
                                OwnerRoomItem(
                                    m, scope, dm, repo, roomKey, listState, replyTo, data, editing, quote, flashId, myUid,
                                    profName, profTarget, info, actionMsg, onOpenDacha, photoView, videoPlay,
                                )
                            }
                        }
                        // The spinner shows until the first load attempt. The empty-room text
                        // shows only after that, and only when the list has no messages.
                        if (!loaded.value) CircularProgressIndicator(Modifier.align(Alignment.Center))
                        else if (data.value.messages.isEmpty()) Text(
                            "Hali xabar yo'q — birinchi bo'lib yozing", color = Color.White.copy(alpha = 0.6f),
                            modifier = Modifier.align(Alignment.Center),
                        )
                    }
                    // An error or notice appears as a banner above the composer. Tapping the
                    // banner clears it.
                    info.value?.let {
                        Text(
                            it, color = Color(0xFFFFD9CF),
                            modifier = Modifier.fillMaxWidth().clickable { info.value = null }.background(Color(0x33F2603C))
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                        )
                    }
                    // ── Yozish paneli: javob / tahrir / biriktirmalar, yozuv holati, matn va tugmalar
                    Column(Modifier.fillMaxWidth().background(Color(0x14FFFFFF)).padding(horizontal = 8.dp, vertical = 6.dp)) {
                        // The quote bar is coloured with the quoted author's ownerColor, and a
                        // blank quoted text is shown as "Xabar".
                        quote.value?.let { q ->
                            ComposerBar("Javob: ${q.name?.takeIf { it.isNotBlank() } ?: q.nick}", q.text.ifBlank { "Xabar" }, ownerColor(q.uid)) { quote.value = null }
                        }
                        // Closing the edit bar also clears the draft, because starting an edit
                        // copied the message text into it.
                        editing.value?.let { e -> ComposerBar("Tahrirlash", e.text, Color(0xFF8FD0F2)) { editing.value = null; draft.value = "" } }
                        attachDacha.value?.let { d -> ComposerBar("Dacha", "🏡 ${d.name}", Color(0xFF34D399)) { attachDacha.value = null } }
                        // The chosen photo is previewed from its content Uri. It is not read or
                        // compressed until the message is sent.
                        photoUri.value?.let { u ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                AsyncImage(u, null, Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
                                Spacer(Modifier.width(8.dp))
                                Text("Rasm", color = Color.White, modifier = Modifier.weight(1f))
                                IconButton(onClick = { photoUri.value = null }) { Icon(Icons.Filled.Close, "Rasmni olib tashlash") }
                            }
                        }
                        // The timer row stays visible while locked as well as while the finger is
                        // down.
                        if (recording.value || locked.value) {
                            Row(Modifier.fillMaxWidth().padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                // The timer is formatted as m:ss. For example, 75 seconds gives
                                // "1:15".
                                Text("● " + String.format("%d:%02d", recSecs.value / 60, recSecs.value % 60), color = Color(0xFFFF8A68), fontWeight = FontWeight.Bold)
                                Spacer(Modifier.width(12.dp))
                                // When locked, the row offers explicit cancel and send buttons.
                                // Otherwise it shows the swipe hints, and the wording changes once
                                // the gesture has entered the cancel zone.
                                if (locked.value) {
                                    Spacer(Modifier.weight(1f))
                                    TextButton(onClick = { endHold(true) }) { Text("Bekor qilish") }
                                    TextButton(onClick = { endHold(false) }) { Text("Yozuvni yuborish") }
                                } else Text(
                                    if (holdCancel.value) "Qo'yib yuborsangiz — bekor" else "← chapga — bekor, ↑ yuqoriga — qulflash",
                                    color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.labelMedium,
                                )
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The emoji button toggles the panel, which renders below the
                            // composer.
                            IconButton(onClick = { showEmoji.value = !showEmoji.value }) { Text("😊", fontSize = 22.sp) }
                            Box {
                                IconButton(onClick = { showAttach.value = true }) { Icon(Icons.Filled.Add, "Biriktirish", tint = Color.White) }
                                // The menu is anchored inside the Box so it opens at the attach
                                // button.
                                DropdownMenu(showAttach.value, onDismissRequest = { showAttach.value = false }) {
                                    DropdownMenuItem(text = { Text("Rasm") }, leadingIcon = { GlyphIcon(Glyph.Photo, Color.White, 20.dp) },
                                        onClick = { showAttach.value = false; pickPhoto.launch("image/*") })
                                    // Attaching a dacha and sending a referral request are offered
                                    // only in the group room, not in a DM.
                                    if (dm == null) {
                                        DropdownMenuItem(text = { Text("Mening dacham") }, leadingIcon = { GlyphIcon(Glyph.House, Color.White, 20.dp) },
                                            onClick = { showAttach.value = false; pickDacha.value = true })
                                        DropdownMenuItem(text = { Text("Mijoz so'rovi") }, onClick = { showAttach.value = false; showReferral.value = true })
                                    }
                                }
                            }
                            OutlinedTextField(
                                draft.value, { draft.value = it },
                                modifier = Modifier.weight(1f),
                                placeholder = { Text("Xabar yozing...") },
                                maxLines = 5,
                            )
                            // Any of text, a photo, a dacha or an active edit switches the button
                            // to send. While editing, it shows even with an empty draft. Otherwise
                            // the record button takes its place.
                            val canSend = draft.value.isNotBlank() || photoUri.value != null || attachDacha.value != null || editing.value != null
                            if (canSend) {
                                // sending is set synchronously before the coroutine starts, and
                                // the edit target is captured at tap time.
                                IconButton(enabled = !sending.value, onClick = {
                                    sending.value = true
                                    val edit = editing.value
                                    scope.launch {
                                        sendRoomMessage(
                                            edit, draft.value.trim(), photoUri.value, attachDacha.value, quote.value, dm, repo, ctx, roomKey,
                                            sending, draft, editing, quote, attachDacha, photoUri, listState, data, info,
                                        )
                                    }
                                }) { Icon(Icons.Filled.Send, "Yuborish", tint = Color(0xFF8FD0F2)) }
                            } else {
                                // Bosish — ovoz/video almashadi; ushlab turish — yozuv (chapga — bekor, yuqoriga — qulf).
                                Box(
                                    Modifier
                                        .padding(start = 4.dp)
                                        .size(44.dp)
                                        .clip(CircleShape)
                                        .background(if (recording.value || videoHold.value) Color(0xFFFF8A68) else Color(0xFF0B6FA4))
                                        .semantics { contentDescription = if (videoMode.value) "Video xabar" else "Ovozli xabar" }
                                        .pointerInput(dm, roomKey) {
                                            // awaitEachGesture runs roomHoldGesture once per
                                            // press. pointerInput is keyed on dm and roomKey, so a
                                            // new chat restarts the gesture handler with the new
                                            // routing values.
                                            awaitEachGesture {
                                                roomHoldGesture(
                                                    haptic, videoMode, camPermission, ctx, micPermission, info, locked, holdCancel,
                                                    videoHold, videoActive, recStartMs, recording, recorder, recSecs, scope, sending,
                                                    quote, dm, repo, roomKey, listState, data,
                                                )
                                            }
                                        },
                                    contentAlignment = Alignment.Center,
                                ) { GlyphIcon(if (videoMode.value) Glyph.Video else Glyph.Mic, Color.White, 22.dp) }
                            }
                        }
                    }
                    // An emoji is appended to the draft, while a sticker closes the panel and is
                    // sent at once. Backspace removes one code point, so a surrogate-pair emoji
                    // goes in one press, but an emoji made of several code points needs several
                    // presses.
                    if (showEmoji.value) EmojiPanel(
                        onEmoji = { draft.value += it },
                        onSticker = { s ->
                            showEmoji.value = false
                            scope.launch { OwnerRoomSendAction(s, quote, dm, repo, roomKey, listState, data, info)() }
                        },
                        onBackspace = {
                            val t = draft.value
                            if (t.isNotEmpty()) draft.value = t.substring(0, t.offsetByCodePoints(t.length, -1))
                        },
                    )
                }

                // ── Video-kruzhok yozuvi (ushlab turilganda yoki qulflanganda)
                if (videoActive.value) {
                    // The recorder shows while videoActive is true. Its completion callback resets
                    // the four hold flags before anything else, so the overlay closes even when no
                    // file was produced.
                    OwnerVideoRecorder(
                        hold = videoHold.value, cancel = holdCancel.value, seconds = recSecs.value, front = front.value,
                        onFlip = { front.value = !front.value },
                    ) { file, dur, msg ->
                        videoActive.value = false; videoHold.value = false; locked.value = false; holdCancel.value = false
                        // A message from the recorder, such as an error or a cancel notice, is
                        // surfaced in the info banner.
                        msg?.let { info.value = it }
                        // A video is sent only when a file came back. sending is raised first so
                        // the send button stays disabled during the upload.
                        if (file != null) {
                            sending.value = true
                            scope.launch { sendOwnerRoomVideo(file, dur, quote, dm, repo, roomKey, sending, listState, data, info) }
                        }
                    }
                    // The video overlay repeats the lock buttons, because the composer row can be
                    // covered while the camera preview is shown.
                    if (locked.value) Row(Modifier.align(Alignment.BottomCenter).padding(24.dp)) {
                        TextButton(onClick = { endHold(true) }) { Text("Bekor qilish") }
                        TextButton(onClick = { endHold(false) }) { Text("Yozuvni yuborish") }
                    }
                }

                // ── Rasmni to'liq ko'rish: chimchilab kattalashtirish, ikki marta bosish
                photoView.value?.let { pm ->
                    val url = ApiClient.absUrl(pm.img ?: "")
                    // Zoom and pan are keyed by message id, so opening a different photo starts
                    // again at scale 1 with no offset.
                    val scale = remember(pm.id) { mutableStateOf(1f) }
                    val offX = remember(pm.id) { mutableStateOf(0f) }
                    val offY = remember(pm.id) { mutableStateOf(0f) }
                    Box(Modifier.fillMaxSize().background(Color.Black)) {
                        AsyncImage(
                            url, "Rasm",
                            Modifier
                                .fillMaxSize()
                                .pointerInput(pm.id) { detectScaleGestures(scale, offX, offY) }
                                .pointerInput(pm.id) { detectDoubleTapReset(scale, offX, offY) }
                                .graphicsLayer {
                                    // Scale and translation are applied as a graphics layer, so
                                    // gestures change only how the image is drawn, not its layout
                                    // size.
                                    scaleX = scale.value; scaleY = scale.value
                                    translationX = offX.value; translationY = offY.value
                                },
                            contentScale = ContentScale.Fit,
                        )
                        // The action row is drawn over the image at the bottom.
                        Row(Modifier.align(Alignment.BottomCenter).padding(16.dp)) {
                            // The save runs on the main dispatcher because it ends by showing a
                            // Toast.
                            TextButton(onClick = { scope.launch(Dispatchers.Main) { saveMediaAndToast(ctx, url) } }) { Text("Saqlash") }
                            // Only the author's own photos can be deleted. The viewer is closed
                            // before the delete and reload are launched.
                            if (pm.mine) TextButton(onClick = {
                                photoView.value = null
                                scope.launch { deleteMessageAndRefresh(pm, dm, repo, roomKey, listState, data) }
                            }) { Text("O'chirish") }
                            TextButton(onClick = { photoView.value = null }) { Text("Yopish") }
                        }
                    }
                }

                // ── Video xabarni ijro etish: 2x tezlik, ovozsiz
                videoPlay.value?.let { vm ->
                    val fast = remember(vm.id) { mutableStateOf(false) }
                    // Speed and mute reset for each video, because they are remembered by message
                    // id.
                    val muted = remember(vm.id) { mutableStateOf(false) }
                    Column(
                        Modifier.fillMaxSize().background(Color(0xEE050514)),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        // Playback finishing closes the overlay through onDone.
                        OwnerVideoPlayer(
                            ApiClient.absUrl(vm.video ?: ""), fast.value, muted.value, onDone = { videoPlay.value = null },
                            modifier = Modifier.size(280.dp).clip(CircleShape),
                        )
                        Row(Modifier.padding(16.dp)) {
                            // The label names the speed that a tap switches to, not the current
                            // one.
                            TextButton(onClick = { fast.value = !fast.value }) { Text(if (fast.value) "1x" else "2x") }
                            TextButton(onClick = { muted.value = !muted.value }) { Text(if (muted.value) "Ovozni yoqish" else "Ovozsiz") }
                            TextButton(onClick = { scope.launch(Dispatchers.Main) { saveVideoAndToast(ctx, vm) } }) { Text("Saqlash") }
                            // Only the author's own videos offer deletion, and it goes through
                            // deleteCardAndRefresh after the overlay is closed.
                            if (vm.mine) TextButton(onClick = {
                                videoPlay.value = null
                                scope.launch { deleteCardAndRefresh(vm, dm, repo, roomKey, listState, data) }
                            }) { Text("O'chirish") }
                        }
                        TextButton(onClick = { videoPlay.value = null }) { Text("Yopish") }
                    }
                }
            }
        }

        // ── Xabar amallari
        actionMsg.value?.let { m ->
            val close = { actionMsg.value = null }
            // The action dialog has no confirm button, and every action closes the dialog before
            // it runs.
            AlertDialog(
                onDismissRequest = close,
                confirmButton = {},
                dismissButton = { TextButton(onClick = close) { Text("Yopish") } },
                text = {
                    Column {
                        Row {
                            // Each quick reaction closes the menu and then launches
                            // quickReactAndRefresh with that emoji.
                            QUICK_REACTIONS.forEach { e ->
                                Text(e, fontSize = 24.sp, modifier = Modifier.clickable {
                                    close()
                                    scope.launch { quickReactAndRefresh(m, e, dm, repo, roomKey, listState, data) }
                                }.padding(6.dp))
                            }
                        }
                        // Replying clears any edit in progress, so quote and editing are never
                        // active together.
                        TextButton(onClick = { close(); editing.value = null; quote.value = m }) { Text("Javob berish") }
                        // Editing is offered only for the author's own non-blank messages that are
                        // not stickers. It loads the text into the draft and drops any quote.
                        if (m.mine && m.text.isNotBlank() && !isStickerText(m.text)) TextButton(onClick = {
                            close(); quote.value = null; editing.value = m; draft.value = m.text
                        }) { Text("Tahrirlash") }
                        // The dacha page is offered only when the message carries a dachaId.
                        if (m.dachaId != null) TextButton(onClick = { close(); OpenDachaSelect(m, onOpenDacha)() }) { Text("Dacha sahifasi") }
                        // The image path is made absolute through ApiClient.absUrl before saving.
                        m.img?.let { img ->
                            TextButton(onClick = { close(); scope.launch(Dispatchers.Main) { saveMediaAndToast(ctx, ApiClient.absUrl(img)) } }) { Text("Rasmni saqlash") }
                        }
                        // A video message can be saved from the menu as well as from the video
                        // viewer.
                        if (m.video != null) TextButton(onClick = { close(); scope.launch(Dispatchers.Main) { saveVideoAndToast(ctx, m) } }) { Text("Videoni saqlash") }
                        // Only the author's own messages can be deleted from the menu.
                        if (m.mine) TextButton(onClick = {
                            close(); scope.launch { DeleteMessageAction(m, dm, repo, roomKey, listState, data)() }
                        }) { Text("O'chirish") }
                        // Reporting is offered only for other people's messages in the group room.
                        // The notice is set after reportAndRefresh returns, regardless of its
                        // outcome.
                        if (!m.mine && dm == null) TextButton(onClick = {
                            close()
                            scope.launch { reportAndRefresh(repo, m, dm, roomKey, listState, data); info.value = "Shikoyat yuborildi" }
                        }) { Text("Shikoyat qilish") }
                    }
                },
            )
        }

        // ── Mijoz so'roviga o'z dachangiz bilan javob
        replyTo.value?.let { card ->
            MyDachaPicker("Qaysi dachangiz bo'sh?", data.value.myDachas, onDismiss = { replyTo.value = null }) { d ->
                replyTo.value = null
                // The picker lists myDachas from the latest room payload, and picking one sends
                // the answer for that card.
                scope.launch { replyReferralAndRefresh(repo, card, d, dm, roomKey, listState, data, info) }
            }
        }

        // ── Xabarga o'z dachangizni biriktirish
        if (pickDacha.value) MyDachaPicker("Dachani tanlang", data.value.myDachas, onDismiss = { pickDacha.value = false }) { d ->
            pickDacha.value = false
            // A picked dacha is only staged here: it shows as a composer bar and goes out with the
            // next send.
            attachDacha.value = d
        }

        // Submitting the form closes it first, then sends the referral in the background.
        if (showReferral.value) ReferralForm(onDismiss = { showReferral.value = false }) { meta ->
            showReferral.value = false
            scope.launch { sendReferralAndRefresh(meta, dm, repo, roomKey, listState, data, info) }
        }

        // ── Suhbatdosh profili va bahosi
        profTarget.value?.let { t ->
            val profile = remember(t) { mutableStateOf<DmProfile?>(null) }
            // The profile and loading holders are keyed by target, so a new target starts fresh
            // with loading set to true. If fetchDmProfile returns null after loading, the card
            // shows the failure text.
            val loading = remember(t) { mutableStateOf(true) }
            // Profil va baho asosiy oqimda yoziladi, javob qaysi oqimda kelgan bo'lmasin (dialog yangilansin).
            LaunchedEffect(t) { withContext(Dispatchers.Main) { profile.value = fetchDmProfile(repo, t); loading.value = false } }
            // Closing clears both holders, which removes the dialog and its fallback title
            // together.
            val close = { profTarget.value = null; profName.value = null }
            // The title prefers the loaded profile name and falls back to the subtitle stored when
            // the dialog was opened.
            AlertDialog(
                onDismissRequest = close,
                title = { Text(profile.value?.name?.takeIf { it.isNotBlank() } ?: profName.value?.subtitle.orEmpty()) },
                text = { DmProfileCard(profile.value, loading.value) { stars ->
                    scope.launch(Dispatchers.Main) {
                        // A null rating result shows a notice. Otherwise only the rating, rating
                        // count and own rating are copied into the loaded profile, and nothing
                        // changes if that profile is still null.
                        val r = repo.dmRate(t, stars)
                        if (r == null) info.value = "Baholab bo'lmadi"
                        else profile.value = profile.value?.copy(rating = r.rating, ratingCount = r.ratingCount, myRating = r.myRating)
                    }
                } },
                confirmButton = {
                    if (dm == null) TextButton(onClick = { close(); onOpenDm(t) }) { Text("Xabar yozish") }
                },
                dismissButton = { TextButton(onClick = close) { Text("Yopish") } },
            )
        }
    }
}

/* Yozish paneli ustidagi bo'lak (javob, tahrir, dacha): rangli chiziq, sarlavha, matn, ✕. */
@Composable
private fun ComposerBar(title: String, text: String, color: Color, onClose: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // The thin stripe carries the bar's colour: the author colour for a quote, blue for an
        // edit, green for a dacha.
        Box(Modifier.size(width = 3.dp, height = 34.dp).background(color))
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            Text(text, color = Color.White.copy(alpha = 0.8f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall)
        }
        // The close action is supplied per bar, because each kind clears different state.
        IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Bekor qilish", tint = Color.White) }
    }
}

/* Mening faol dachalarim ro'yxati: bittasi tanlanadi. */
@Composable
private fun MyDachaPicker(title: String, dachas: List<OwnerDachaRef>, onDismiss: () -> Unit, onPick: (OwnerDachaRef) -> Unit) {
    // The picker does not close itself on selection. Each caller clears its own trigger in onPick.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                // With no dachas, only this notice is shown, and the dialog can only be dismissed.
                if (dachas.isEmpty()) Text("Faol dachangiz yo'q")
                // There is one button per dacha, and tapping it passes that dacha object to
                // onPick.
                dachas.forEach { d -> TextButton(onClick = { onPick(d) }) { Text("🏡 ${d.name}") } }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Bekor") } },
    )
}

/* Mijoz so'rovi shakli: sanalar, mehmonlar, byudjet, joy, izoh. */
@Composable
private fun ReferralForm(onDismiss: () -> Unit, onSend: (ReferralMeta) -> Unit) {
    // Each field is a separate string state, and all are remembered only while the form is shown.
    val from = remember { mutableStateOf("") }
    val to = remember { mutableStateOf("") }
    val guests = remember { mutableStateOf("") }
    val budget = remember { mutableStateOf("") }
    val location = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Mijoz so'rovi") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The label-to-state pairs render six identical single-line fields. On send, each
                // value is trimmed and passed as typed. A guest count that is blank or not a
                // number becomes 1, so "3 kishi" would be sent as 1.
                listOf(
                    "Kelish sanasi (YYYY-MM-DD)" to from, "Ketish sanasi (YYYY-MM-DD)" to to, "Mehmonlar soni" to guests,
                    "Byudjet" to budget, "Joy" to location, "Izoh" to note,
                ).forEach { (label, state) ->
                    OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onSend(ReferralMeta(from.value.trim(), to.value.trim(), guests.value.trim().toIntOrNull() ?: 1,
                    budget.value.trim(), location.value.trim(), note.value.trim()))
            }) { Text("So'rovni yuborish") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Bekor") } },
    )
}

/* Suhbatdosh: holati, nik, telefon, sayohat/sharh soni, reyting, mening bahoim (yulduzlar) va dachalari. */
@Composable
private fun DmProfileCard(p: DmProfile?, loading: Boolean, onRate: (Int) -> Unit) {
    // A null profile shows a spinner while loading, or a failure text afterwards. Returning early
    // keeps the detail column from reading a null.
    if (p == null) {
        if (loading) CircularProgressIndicator() else Text("Profilni ochib bo'lmadi")
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The online state is shown as text in green or dimmed white.
        Text(if (p.online) "Onlayn" else "Oflayn", color = if (p.online) Color(0xFF34D399) else Color.White.copy(alpha = 0.6f))
        p.nick?.let { Text("@$it") }
        p.phone?.let { Text("📞 $it") }
        Text("Sayohatlar: ${p.trips} · Sharhlar: ${p.reviews}")
        // The rating and its count are shown as the raw values from the profile.
        Text("Reyting: ${p.rating} (${p.ratingCount})")
        // Star i is filled when i is at most myRating. For example, myRating 3 shows ★★★☆☆, and
        // tapping the fifth star calls onRate(5).
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Bahoyingiz: ")
            (1..5).forEach { i ->
                Text(
                    if (i <= p.myRating) "★" else "☆", fontSize = 26.sp, color = Color(0xFFFFB020),
                    modifier = Modifier.semantics { contentDescription = "$i yulduz" }.clickable { onRate(i) }.padding(2.dp),
                )
            }
        }
        // One line is shown per dacha, with " · location" appended only when a location is present
        // and a missing name shown as empty.
        p.dachas.forEach { d -> Text("🏡 ${d.name.orEmpty()}" + (d.location?.let { " · $it" } ?: "")) }
    }
}

/**
 * The caller trims the draft and reads the photo, dacha and quote at launch time. The results
 * reach the UI only through the state holders passed in.
 */
private suspend fun sendRoomMessage(
    edit: OwnerMessage?, text: String, photo: Uri?,
    dacha: OwnerDachaRef?, quoted: OwnerMessage?, target: DmTarget?,
    repository: DachaRepository, context: Context, roomKey: String,
    sending: MutableState<Boolean>, draft: MutableState<String>,
    editing: MutableState<OwnerMessage?>, quote: MutableState<OwnerMessage?>,
    attachDacha: MutableState<OwnerDachaRef?>, photoUri: MutableState<Uri?>,
    listState: LazyListState, data: MutableState<OwnerRoomMessages>,
    info: MutableState<String?>
) {
    // Editing an existing message replaces its text; otherwise a new message is sent.
    val err: String? = if (edit != null) {
        // Only the text is sent for an edit. The photo, attached dacha and quote are ignored on
        // this path.
        apiEdit(target, repository, edit.id, text)
    } else {
        // The photo is read and compressed to base64 only for new messages, never for edits.
        val b64 = photo?.let { ImageCodec.readAndCompressToBase64(context.contentResolver, it) }
        // The kind stays "text" even when a photo or dacha is attached, and replyTo carries only
        // the quoted message's id.
        apiSend(
            target, repository, roomKey,
            OwnerSendRequest(kind = "text", text = text, dachaId = dacha?.id, photoBase64 = b64, replyTo = quoted?.id),
        )
    }
    // Cleared before the result is checked, so a failed send also lets the user try again.
    sending.value = false
    // On failure the draft, quote, attachments and edit state are all kept so the user can retry.
    // Only the error text is shown.
    if (err != null) info.value = err else {
        // Every composer input is cleared only after a successful send, and only then is the room
        // reloaded.
        draft.value = ""; editing.value = null; quote.value = null
        attachDacha.value = null; photoUri.value = null
        refresh(target, repository, roomKey, listState, data)
    }
}

/** Tavsifnomani yuborib so'ngra xonani yangilaydi; xato bo'lsa uni ko'rsatadi. */
private suspend fun sendReferralAndRefresh(
    meta: ReferralMeta, target: DmTarget?, repo: DachaRepository, roomKey: String,
    listState: LazyListState, data: MutableState<OwnerRoomMessages>, info: MutableState<String?>,
) {
    // A referral request carries only its kind and the form data. Any quote or attachment in the
    // composer is left untouched.
    val res = apiSend(
        target, repo, roomKey,
        OwnerSendRequest(kind = "referral", meta = meta),
    )
    // A non-null result is error text for info, and the room is left as is. Only null leads to a
    // reload.
    if (res != null) info.value = res else refresh(target, repo, roomKey, listState, data)
}

/** Tavsifnoma kartasiga tanlangan dacha bilan javob beradi va xonani yangilaydi; xato bo'lsa uni ko'rsatadi. */
private suspend fun replyReferralAndRefresh(
    repo: DachaRepository, card: OwnerMessage, d: OwnerDachaRef, target: DmTarget?,
    roomKey: String, listState: LazyListState, data: MutableState<OwnerRoomMessages>,
    info: MutableState<String?>,
) {
    // Only the card and dacha ids go to the server. target and roomKey serve the refresh.
    val res = repo.ownerReferralReply(card.id, d.id)
    // Null means success and reloads the room. Any text goes to info instead.
    if (res != null) info.value = res else refresh(target, repo, roomKey, listState, data)
}

/** Xabarni o'chirib so'ngra xonani yangilaydi. */
private suspend fun deleteMessageAndRefresh(
    m: OwnerMessage, target: DmTarget?, repo: DachaRepository, roomKey: String,
    listState: LazyListState, data: MutableState<OwnerRoomMessages>,
) {
    // The delete call returns before the room reloads, so the new list is fetched only after the
    // removal was requested.
    apiDelete(target, repo, m.id)
    // The reload runs whatever the delete returned, so the list always ends up showing the
    // server's current state.
    refresh(target, repo, roomKey, listState, data)
}

/** Video xabarni o'chirib so'ngra xonani yangilaydi. */
private suspend fun deleteCardAndRefresh(
    vm: OwnerMessage, target: DmTarget?, repo: DachaRepository, roomKey: String,
    listState: LazyListState, data: MutableState<OwnerRoomMessages>,
) {
    // As with message deletion, the room reloads only after the delete call has returned.
    apiDelete(target, repo, vm.id)
    // This is the same sequence as message deletion and is reached from the video viewer.
    refresh(target, repo, roomKey, listState, data)
}

/** Rasmni galereyaga saqlab, Toast ko'rsatadi. */
private suspend fun saveMediaAndToast(ctx: Context, pu: String) {
    // Passes false here, while the video path passes true.
    val saved = saveMediaToGallery(ctx, pu, false)
    // Shown after the save finishes, so the message reports its result.
    Toast.makeText(ctx, if (saved) "Galereyaga saqlandi" else "Saqlab bo'lmadi", Toast.LENGTH_SHORT).show()
}

/** Videoni galereyaga saqlab, Toast ko'rsatadi. */
private suspend fun saveVideoAndToast(ctx: Context, vm: OwnerMessage) {
    // A null video becomes an empty string, which still goes to absUrl and the save.
    val pu = ApiClient.absUrl(vm.video ?: "")
    // The third argument here is true, while image saving passes false.
    val saved = saveMediaToGallery(ctx, pu, true)
    // The Toast reports the outcome of the save. Callers launch this on the main dispatcher so the
    // Toast can be shown.
    Toast.makeText(ctx, if (saved) "Galereyaga saqlandi" else "Saqlab bo'lmadi", Toast.LENGTH_SHORT).show()
}
