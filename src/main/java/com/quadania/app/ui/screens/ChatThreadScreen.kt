/*
 * Shows one conversation, chosen by dachaId and otherTid, in which text, photos and voice
 * recordings can be sent and received. ChatThreadViewModel owns the message state: the screen
 * loads the thread, polls it every POLL_MS, and scrolls whenever the message count changes. The
 * input row shows one action chosen by the current state: progress while sending, stop-and-send
 * while recording, a microphone when the draft is blank, and send otherwise. A picked photo is
 * sent as a uri, and a recording is written by MediaRecorder to a fixed cache file and sent as a
 * path. MessageBubble draws each message, and VoicePlayButton plays voice messages through
 * MediaPlayer.
 */
package com.quadania.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.quadania.app.data.api.ApiClient
import com.quadania.app.data.model.ChatMessage
import com.quadania.app.ui.components.PhotoGalleryDialog
import com.quadania.app.ui.components.PremiumLoader
import com.quadania.app.ui.components.Text
import com.quadania.app.ui.viewmodel.ChatThreadViewModel
import java.io.File
import kotlinx.coroutines.delay

/** Yangi xabarlar shu oraliqda jimgina tekshiriladi. */
private const val POLL_MS = 5_000L

/** Bitta dacha bo'yicha suhbatdosh bilan yozishma: matn, rasm, ovozli xabar. */
@Composable
fun ChatThreadScreen(
    dachaId: Int,
    otherTid: Long,
    dachaName: String,
    otherName: String,
    onBack: () -> Unit,
    viewModel: ChatThreadViewModel = viewModel(),
) {
    val context = LocalContext.current
    val state = viewModel.state.collectAsState()
    val listState = rememberLazyListState()
    // A non-null value opens the photo dialog at the end of the screen.
    val viewerUrl = remember { mutableStateOf<String?>(null) }
    // A non-null recorder means recording is in progress. It also sets the placeholder text and
    // which action button is shown.
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    // Every recording uses this one path in the cache directory.
    val voiceFile = remember { File(context.cacheDir, "chat_voice.m4a") }
    // The callback reads state.value when the photo comes back, so the draft text sent with the
    // photo is the latest one. A cancelled pick gives a null uri and sends nothing.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.send(state.value.draftText, uri, null)
    }
    // The result is ignored, so after granting the permission the user must tap the microphone
    // again to start recording.
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // A change of dachaId or otherTid cancels the running loop, loads the new thread and starts
    // polling again. The loop ends only when the effect leaves composition and is cancelled at
    // delay.
    LaunchedEffect(dachaId, otherTid) {
        viewModel.load(dachaId, otherTid)
        while (true) {
            delay(POLL_MS)
            viewModel.refreshSilently()
        }
    }
    // This runs on first composition and whenever the count changes. An update that keeps the same
    // count does not scroll.
    LaunchedEffect(state.value.messages.size) { scrollToLatestMessage(listState, state) }
    // Ekrandan chiqilganda yozib olish to'xtatiladi.
    DisposableEffect(Unit) { onDispose { recorder.value?.let { runCatching { it.stop() }; it.release() } } }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "Orqaga") } },
            title = {
                Column {
                    Text(otherName, fontWeight = FontWeight.Bold)
                    Text(state.value.dachaName.ifBlank { dachaName }, style = MaterialTheme.typography.bodySmall)
                }
            },
        )
        // The weight lets the message area fill the space between the app bar and the input row.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val messages = state.value.messages
            when {
                // The loader appears only before any message exists. Later loads keep the list on
                // screen.
                state.value.loading && messages.isEmpty() ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { PremiumLoader(size = 48.dp) }
                messages.isEmpty() -> Text(
                    "Hali xabar yo'q. Birinchi bo'lib yozing.",
                    Modifier.align(Alignment.Center).padding(24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                else -> LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Keys come from message ids through a cast to ChatMessage, so ids must be
                    // unique within the list.
                    items(
                        count = messages.size,
                        key = ChatMessageKeyAt({ (it as ChatMessage).id }, messages),
                        contentType = ChatMessageContentTypeAt(ChatMessageNoContentType, messages),
                    ) { index -> ChatMessageItem(messages, state, viewerUrl).invoke(this, index) }
                }
            }
        }
        state.value.error?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The photo button is disabled during sending, while the send, mic and stop buttons
            // are replaced by the progress indicator.
            IconButton(onClick = { pickPhoto.launch("image/*") }, enabled = !state.value.sending) {
                Icon(Icons.Filled.Image, "Rasm yuborish")
            }
            OutlinedTextField(
                value = state.value.draftText,
                onValueChange = remember(viewModel) { ChatThreadDraftTextSetter(viewModel) },
                placeholder = { Text(if (recorder.value != null) "Yozib olinmoqda..." else "Xabar yozing...") },
                modifier = Modifier.weight(1f),
                maxLines = 4,
            )
            // The order of the branches matters. Sending hides every action, and recording shows
            // stop-and-send even when the draft holds text. The microphone appears only for a
            // blank draft.
            when {
                state.value.sending -> CircularProgressIndicator(Modifier.padding(12.dp).size(24.dp))
                // The recorder state is cleared first, so the UI switches back at once. stop can
                // throw when too little was recorded, so it runs inside runCatching, and release
                // runs either way before the draft text and voice file path are sent.
                recorder.value != null -> IconButton(onClick = {
                    val r = recorder.value ?: return@IconButton
                    recorder.value = null
                    runCatching { r.stop() }
                    r.release()
                    viewModel.send(state.value.draftText, null, voiceFile.absolutePath)
                }) { Icon(Icons.Filled.Stop, "Ovozni yuborish") }
                state.value.draftText.isBlank() -> IconButton(onClick = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        askMic.launch(Manifest.permission.RECORD_AUDIO)
                    } else {
                        // If any setup step throws, the recorder stays null and the microphone
                        // button remains.
                        recorder.value = runCatching { startVoiceRecording(context, voiceFile) }.getOrNull()
                    }
                }) { Icon(Icons.Filled.Mic, "Ovoz yozish") }
                else -> IconButton(onClick = { viewModel.send(state.value.draftText, null, null) }) {
                    Icon(Icons.Filled.Send, "Yuborish")
                }
            }
        }
    }

    // The dialog receives a single-photo list opened at index 0. Dismissing it clears the url,
    // which closes the dialog.
    viewerUrl.value?.let { url -> PhotoGalleryDialog(listOf(url), 0, onDismiss = { viewerUrl.value = null }) }
}

/** Mikrofondan [file] ga AAC yozib olishni boshlaydi. */
private fun startVoiceRecording(context: Context, file: File): MediaRecorder {
    // From API level S onward the context constructor is used, and older levels fall back to the
    // deprecated no-argument one.
    @Suppress("DEPRECATION")
    val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
    // MediaRecorder requires this exact order: audio source, output format, encoder, output file,
    // prepare, start. Any other order throws IllegalStateException, which reaches the caller's
    // runCatching.
    r.setAudioSource(MediaRecorder.AudioSource.MIC)
    r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
    r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
    r.setOutputFile(file.absolutePath)
    r.prepare()
    r.start()
    return r
}

/** Xabar pufagi: meniki o'ngda, suhbatdoshniki chapda; rasm bosilsa ko'ruvchida ochiladi. */
@Composable
internal fun MessageBubble(message: ChatMessage, fromMe: Boolean, onOpenViewer: (String) -> Unit) {
    // Own messages align to the end of the row and the other person's to the start.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (fromMe) Arrangement.End else Arrangement.Start) {
        // Bubbles are capped at 280 dp wide. Own messages use the primary container colour and the
        // other person's the surface variant.
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = if (fromMe) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.widthIn(max = 280.dp),
        ) {
            Column(Modifier.padding(10.dp)) {
                // The same url is passed to the viewer when the photo is tapped.
                message.photoFileId?.let { id ->
                    val url = ApiClient.photoUrl(id)
                    AsyncImage(
                        model = url,
                        contentDescription = "Rasm",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(200.dp).clip(RoundedCornerShape(10.dp)).clickable { onOpenViewer(url) },
                    )
                }
                // The voice url is also built with photoUrl, from the voice file id.
                message.voiceFileId?.let { VoicePlayButton(ApiClient.photoUrl(it)) }
                // Blank text is not drawn, so a bubble holding only a photo or voice message shows
                // no empty line.
                message.text?.takeIf { it.isNotBlank() }?.let { Text(it) }
                message.createdAt?.let {
                    // The time uses the same 11-character skip and 5-character slice as the chat
                    // list.
                    Text(it.drop(11).take(5), Modifier.align(Alignment.End), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/** Ovozli xabarni tinglash / to'xtatish. */
@Composable
private fun VoicePlayButton(url: String) {
    // A non-null player means a message is being prepared or played. Each button holds its own
    // player.
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    // The player is released when the button leaves composition or its url changes.
    DisposableEffect(url) { onDispose { player.value?.release() } }
    IconButton(onClick = {
        val playing = player.value
        if (playing != null) {
            playing.release()
            player.value = null
        } else player.value = runCatching { // a source the player refuses leaves the button as it was, as in the room
            // The player is stored before preparation finishes, so the icon shows stop at once.
            // Tapping during preparation releases the player, and playback starts only once
            // onPrepared fires.
            MediaPlayer().apply {
                setDataSource(url)
                setOnPreparedListener { it.start() }
                // On completion the player is released and the state reset, so the icon returns to
                // play.
                setOnCompletionListener { it.release(); player.value = null }
                prepareAsync()
            }
        }.getOrNull()
    }) { Icon(if (player.value != null) Icons.Filled.Stop else Icons.Filled.PlayArrow, "Ovozli xabar") }
}
