/*
 * Turns a press on the record button into either a mode toggle or a hold-to-record gesture, and
 * ends that hold by stopping and sending a voice message. roomHoldGesture reads pointer events. On
 * a long press it calls holdStart, which requests permissions, starts audio through AppMedia or
 * flags a video hold, and then it tracks the finger until release, when holdEnd finishes. All
 * state lives in the caller's MutableState objects, which lets holdEnd also be called from outside
 * once a locked recording is finished.
 */
package com.quadania.app.ui.screens

import android.content.Context
import android.media.MediaRecorder
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import com.quadania.app.data.model.DmTarget
import com.quadania.app.data.model.OwnerMessage
import com.quadania.app.data.model.OwnerRoomMessages
import com.quadania.app.data.repository.DachaRepository
import android.Manifest
import android.os.SystemClock
import com.quadania.app.data.model.OwnerSendRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.roomHoldGesture(
    haptic: HapticFeedback,
    videoMode: MutableState<Boolean>,
    camPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    info: MutableState<String?>,
    locked: MutableState<Boolean>,
    holdCancel: MutableState<Boolean>,
    videoHold: MutableState<Boolean>,
    videoActive: MutableState<Boolean>,
    recStartMs: MutableState<Long>,
    recording: MutableState<Boolean>,
    recorder: MutableState<MediaRecorder?>,
    recSecs: MutableState<Int>,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    quote: MutableState<OwnerMessage?>,
    target: DmTarget?,
    repository: DachaRepository,
    roomKey: String,
    listState: LazyListState,
    data: MutableState<OwnerRoomMessages>
) {
    // The down position is the origin for every slide offset measured in the loop below.
    val down = awaitFirstDown()
    val downTime = System.currentTimeMillis()
    // A quick tap toggles between voice and video mode.
    var cancelled = false
    // A release within 260 ms returns its up change. A timeout returns null with cancelled still
    // false.
    val up = withTimeoutOrNull(260) { waitForUpOrCancellation().also { cancelled = it == null } }
    if (up != null) { videoMode.value = !videoMode.value; return }
    // A null result can also mean the press was cancelled. A cancelled press, or one shorter than
    // 240 ms, does neither a toggle nor a recording.
    if (cancelled || System.currentTimeMillis() - downTime < 240) return
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    // holdStart may only launch a permission request. In that case recording and videoHold stay
    // false, the loop below cannot lock, and holdEnd returns at once.
    holdStart(camPermission, context, micPermission, info, locked, videoMode, holdCancel, videoHold, videoActive,
        recStartMs, recording, recorder)
    var slideCancel = false
    var consumedLock = false
    // While held: sliding up locks the recording, sliding left marks it for cancelling.
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull() ?: break
        if (!change.pressed) break
        val dx = change.position.x - down.position.x
        val dy = change.position.y - down.position.y
        // Locking only works while something is being recorded, so a hold that ended in a
        // permission request or a failed microphone never locks.
        val liveHolding = recording.value || videoHold.value
        // Offsets are from the down point, and negative y means up. For example, dy = -100dp with
        // dx = -20dp locks, while dx = -80dp does not.
        if (liveHolding && dy < -90.dp.toPx() && dx > -70.dp.toPx()) {
            locked.value = true; holdCancel.value = false
            // After a lock the loop exits without calling holdEnd, so the recording keeps running
            // after the finger is lifted.
            consumedLock = true; change.consume(); break
        }
        // This is recomputed on every move, so sliding back to the right of -100dp clears the
        // cancel mark before release.
        slideCancel = dx < -100.dp.toPx()
        holdCancel.value = slideCancel
        change.consume()
    }
    // Reached on release, or when an event carries no changes.
    if (!consumedLock) {
        holdEnd(recording, recStartMs, recorder, info, recSecs, scope, sending, quote, target, repository, roomKey,
            listState, data, videoHold, holdCancel, slideCancel)
    }
}

/*
 * Ushlab turish boshlandi: video rejimida kamera va mikrofon, aks holda mikrofon ruxsati so'raladi.
 * Ruxsat bo'lsa, ovoz yozuvi boshlanadi yoki video-kruzhok oynasi (OwnerVideoRecorder) ochiladi.
 */
private fun holdStart(
    camPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    info: MutableState<String?>,
    locked: MutableState<Boolean>,
    videoMode: MutableState<Boolean>,
    holdCancel: MutableState<Boolean>,
    videoHold: MutableState<Boolean>,
    videoActive: MutableState<Boolean>,
    recStartMs: MutableState<Long>,
    recording: MutableState<Boolean>,
    recorder: MutableState<MediaRecorder?>,
) {
    // Resets the flags left by a previous hold, so a new hold starts unlocked and not cancelled.
    locked.value = false; holdCancel.value = false
    if (videoMode.value) {
        if (!hasCamMicPermission(context)) {
            // Only the request is launched here. Nothing records, so the user must press again
            // after granting.
            camPermission.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
            return
        }
        // elapsedRealtime is monotonic, and holdEnd subtracts this value to get the duration.
        recStartMs.value = SystemClock.elapsedRealtime()
        videoHold.value = true; videoActive.value = true
        return
    }
    if (!AppMedia.hasAudioPermission(context)) { micPermission.launch(Manifest.permission.RECORD_AUDIO); return }
    val r = AppMedia.startRecording(context)
    if (r == null) { info.value = "Mikrofon ochilmadi"; return }
    recorder.value = r; recStartMs.value = SystemClock.elapsedRealtime(); recording.value = true
}

/*
 * Ushlab turish tugadi (yoki qulflangan yozuv yuborildi/bekor qilindi). Video: yozuvni
 * OwnerVideoRecorder tugatadi va natijasini beradi. Ovoz: yozuv to'xtatiladi va yuboriladi.
 */
internal fun holdEnd(
    recording: MutableState<Boolean>,
    recStartMs: MutableState<Long>,
    recorder: MutableState<MediaRecorder?>,
    info: MutableState<String?>,
    recSecs: MutableState<Int>,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    quote: MutableState<OwnerMessage?>,
    target: DmTarget?,
    repository: DachaRepository,
    roomKey: String,
    listState: LazyListState,
    data: MutableState<OwnerRoomMessages>,
    videoHold: MutableState<Boolean>,
    holdCancel: MutableState<Boolean>,
    slideCancel: Boolean,
) {
    holdCancel.value = slideCancel
    // For video, only the hold flag is cleared, and the audio recorder state is left untouched.
    if (videoHold.value) { videoHold.value = false; return }
    val r = recorder.value ?: return
    // State is cleared before stopping, so a second call returns at the null check above.
    recorder.value = null; recording.value = false
    // Whole seconds rounded down: 1900 ms gives 1, while 900 ms gives 0 and is rejected below as
    // too short.
    val secs = ((SystemClock.elapsedRealtime() - recStartMs.value) / 1000).toInt()
    recSecs.value = secs
    // stop() throws when nothing was recorded; the recorder is released either way.
    val stopped = runCatching { r.stop() }.isSuccess
    r.release()
    val f = AppMedia.recFile
    // A slide-cancel discards the file without any message, and a missing file leaves nothing to
    // send.
    if (slideCancel || f == null) { f?.delete(); return }
    if (!stopped || secs < 1) { f.delete(); info.value = "Ovozli xabar juda qisqa"; return }
    // sending stays true until the coroutine finishes, whatever the result.
    sending.value = true
    scope.launch {
        // The file is read into Base64 inside the coroutine, before the delete below removes it.
        val s = apiSend(target, repository, roomKey,
            OwnerSendRequest("voice", voiceBase64 = fileToB64(f), voiceDur = secs, replyTo = quote.value?.id))
        sending.value = false
        f.delete()
        // A non-null result is shown as info. On null, the reply quote is cleared and the room's
        // messages are refreshed into data.
        if (s != null) info.value = s else {
            quote.value = null
            refresh(target, repository, roomKey, listState, data)
        }
    }
}
