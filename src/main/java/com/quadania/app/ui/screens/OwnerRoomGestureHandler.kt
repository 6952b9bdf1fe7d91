/*
 * Turns a press-and-hold into a recorded video note or voice message for the room, depending on
 * videoMode. Each gesture starts with haptic feedback. If a permission is missing, the request is
 * launched and the gesture ends at release without recording. The MutableState fields are shared
 * with the screen: the handler sets recording, videoActive and videoHold, reads holdCancel, which
 * may change while the finger is down, and writes info, quote and data after sending. Uploads and
 * the video recording run in scope, so they outlive the gesture that started them.
 */
package com.quadania.app.ui.screens

import android.Manifest
import android.content.Context
import android.media.MediaRecorder
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import com.quadania.app.data.model.DmTarget
import com.quadania.app.data.model.OwnerMessage
import com.quadania.app.data.model.OwnerRoomMessages
import com.quadania.app.data.model.OwnerSendRequest
import com.quadania.app.data.repository.DachaRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Обработчик жестов в OWNER-комнате: удержание записывает голосовое сообщение или видео-кружок.
class OwnerRoomGestureHandler(
    private val haptic: HapticFeedback,
    private val videoMode: MutableState<Boolean>,
    private val camPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val ctx: Context,
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val info: MutableState<String?>,
    private val locked: MutableState<Boolean>,
    private val holdCancel: MutableState<Boolean>,
    private val videoHold: MutableState<Boolean>,
    private val videoActive: MutableState<Boolean>,
    private val recStartMs: MutableState<Long>,
    private val recording: MutableState<Boolean>,
    private val recorder: MutableState<MediaRecorder?>,
    private val recSecs: MutableState<Int>,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val quote: MutableState<OwnerMessage?>,
    private val dm: DmTarget?,
    private val repo: DachaRepository,
    private val roomKey: String,
    private val listState: LazyListState,
    private val data: MutableState<OwnerRoomMessages>,
) {
    /**
     * Call this from a pointerInput block. awaitEachGesture loops, handling one down-to-up
     * sequence per pass until the pointer scope is cancelled.
     */
    suspend operator fun invoke(pointerScope: PointerInputScope) {
        pointerScope.awaitEachGesture {
            // requireUnconsumed = false lets the hold start even if a child has already consumed
            // the down event.
            awaitFirstDown(requireUnconsumed = false)
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            if (videoMode.value) {
                if (!hasCamMicPermission(ctx)) {
                    camPermission.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
                    // Waiting for release makes the press that triggered the permission request
                    // end here rather than start a recording.
                    waitForUpOrCancellation(); videoHold.value = false
                    return@awaitEachGesture
                }
                videoActive.value = true
                recStartMs.value = android.os.SystemClock.elapsedRealtime()
                videoHold.value = true
                // The millisecond timestamp gives each note its own cache file.
                val vFile = File(ctx.cacheDir, "vcircle_${System.currentTimeMillis()}.mp4")
                val vLimitMs = 58000L
                // Запись идёт, пока палец удерживается (videoHold), отправка — в scope экрана.
                scope.launch {
                    val vOk = recordVideoToFile(ctx, vFile, vLimitMs, { videoHold.value }, {})
                    videoHold.value = false; videoActive.value = false
                    if (vOk) {
                        // The duration runs from recStartMs, set at press, to when recording
                        // returns, in whole seconds by integer division, so 12900 ms elapsed gives
                        // 12.
                        val vDur = ((android.os.SystemClock.elapsedRealtime() - recStartMs.value) / 1000).toInt()
                        val s = apiSend(dm, repo, roomKey,
                            OwnerSendRequest("video_note", videoBase64 = fileToB64(vFile), videoDur = vDur, replyTo = quote.value?.id))
                        // A non-null result from apiSend is treated as error text for info. Null
                        // means success, so the quote is cleared and the room reloaded.
                        if (s != null) info.value = s else {
                            quote.value = null
                            refresh(dm, repo, roomKey, listState, data)
                        }
                    } else info.value = "Video yozilmadi"
                }
                // Clearing videoHold on release ends the hold the launched recording depends on.
                // The gesture returns at once while recording and upload continue in scope.
                waitForUpOrCancellation(); videoHold.value = false
                return@awaitEachGesture
            }
            if (!AppMedia.hasAudioPermission(ctx)) {
                micPermission.launch(Manifest.permission.RECORD_AUDIO); waitForUpOrCancellation()
                return@awaitEachGesture
            }
            // The lock and cancel flags are reset on every press, so a slide-to-cancel from an
            // earlier gesture cannot discard this recording.
            recording.value = true; locked.value = false; holdCancel.value = false; recStartMs.value = android.os.SystemClock.elapsedRealtime()
            // startRecording may return null. Then the stop branch below is skipped, f stays null
            // and nothing is sent.
            val r = AppMedia.startRecording(ctx); recorder.value = r; recSecs.value = 0
            // The ticker recomputes the seconds from elapsed time every 500 ms instead of counting
            // ticks, so delays do not accumulate. It is cancelled at release.
            val tJob = scope.launch { while (true) { delay(500); recSecs.value = ((android.os.SystemClock.elapsedRealtime() - recStartMs.value) / 1000).toInt() } }
            waitForUpOrCancellation()
            tJob.cancel()
            var f: File? = null
            // If stop or release throws, the file is dropped by setting f to null, and the gesture
            // ends without sending.
            try { if (r != null) { r.stop(); r.release(); f = AppMedia.recFile } } catch (_: Exception) { f = null }
            // The slide-to-cancel is read before the flags are reset.
            val cancelled = holdCancel.value
            recording.value = false; locked.value = false; holdCancel.value = false; recorder.value = null
            if (f == null) { f?.delete(); return@awaitEachGesture }
            if (cancelled) { f?.delete(); return@awaitEachGesture }
            // Set before the launch so the screen shows sending at once. It is cleared when
            // apiSend returns, whether or not that call reported an error.
            sending.value = true
            scope.launch {
                // voiceDur comes from recSecs, last written by the ticker, so it can lag the real
                // length by up to half a second. f is non-null here because of the checks above.
                val s = apiSend(dm, repo, roomKey,
                    OwnerSendRequest("audio", voiceBase64 = fileToB64(f!!), voiceDur = recSecs.value, replyTo = quote.value?.id))
                sending.value = false
                if (s != null) info.value = s else {
                    quote.value = null
                    refresh(dm, repo, roomKey, listState, data)
                }
            }
        }
    }
}
