/*
 * Shows and records the chat room's media. Each URL is downloaded once into an app-cache file by
 * OwnerMediaCache.file, and the video player, video circle and gallery export all read that local
 * file. The camera recorders bind CameraX to a lifecycle owner, write into cache files while a
 * hold flag stays true, and report the file through a callback or a Boolean. The composables keep
 * MediaPlayer, LoudnessEnhancer, recording and camera-provider handles in remembered state, and
 * their dispose effects stop and release those handles when the composable leaves the composition.
 */
package com.quadania.app.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.SystemClock
import android.util.Base64
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.sp
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import com.quadania.app.ui.theme.GlassFill
import com.quadania.app.ui.theme.GlassStroke
import java.net.URL
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.content.ContentValues
import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.media.MediaScannerConnection
import android.media.audiofx.LoudnessEnhancer
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.Surface
import android.view.TextureView
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.quadania.app.ui.components.Text
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/* Xona ikonkalari: 24x24 maydonda chiziladigan yo'llar. */
enum class Glyph(vararg val paths: String) {
    /**
     * Each string is SVG path data in the 24-unit viewport that glyphVector sets up, and each one
     * becomes its own stroked path, so Flip is drawn as four separate strokes.
     */
    Flip("M4 12a8 8 0 0 1 14-5.3", "M18 3v4h-4", "M20 12a8 8 0 0 1-14 5.3", "M6 21v-4h4"),
    Mic("M9 6a3 3 0 0 1 6 0v6a3 3 0 0 1-6 0z", "M5 11a7 7 0 0 0 14 0", "M12 18v3"),
    Video("M3 7h12v10H3z", "M15 10l6-3v10l-6-3"),
    Photo("M3 5h18v14H3z", "M3 16l5-5 4 4 3-3 6 6"),
    House("M3 11l9-8 9 8", "M5 10v10h14V10"),
}

/* Glyph vektorlari keshi. */
private val glyphCache = HashMap<Glyph, ImageVector>()

/**
 * Parses a glyph's path strings only on the first request and returns the cached vector after
 * that, so recomposing a GlyphIcon does not parse its paths again.
 */
private fun glyphVector(g: Glyph): ImageVector {
    glyphCache[g]?.let { return it }
    // The 24.dp default size and the 24x24 viewport map path coordinates one-to-one onto dp before
    // GlyphIcon resizes the icon.
    val b = ImageVector.Builder(g.name, 24.dp, 24.dp, 24f, 24f)
    // Paths are stroked only and never filled, all in black; the Icon tint in GlyphIcon later
    // replaces that black with the requested colour.
    g.paths.forEach { d ->
        b.addPath(
            pathData = PathParser().parsePathString(d).toNodes(),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.9f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }
    // The vector is stored after it is built, so the next call for the same glyph takes the early
    // return above.
    return b.build().also { glyphCache[g] = it }
}

/**
 * Draws a glyph as a decorative icon with no content description; its black strokes are recoloured
 * through the tint and the whole glyph is scaled to size.
 */
@Composable
fun GlyphIcon(g: Glyph, color: Color = Color.White, size: Dp = 22.dp, modifier: Modifier = Modifier) {
    Icon(
        imageVector = glyphVector(g),
        contentDescription = null,
        modifier = modifier.size(size),
        tint = color,
    )
}

/* Ovozni kuchaytiradi; effekt ishlamasa null. */
fun boostLoudness(mp: MediaPlayer): LoudnessEnhancer? = runCatching {
    // The enhancer attaches to the player's audio session, and its target gain is in millibels, so
    // 900 means a 9 dB boost; if the effect cannot be created, runCatching turns the failure into
    // null.
    LoudnessEnhancer(mp.audioSessionId).apply {
        setTargetGain(900)
        setEnabled(true)
    }
}.getOrNull()

/**
 * Plays a cached video on a TextureView. The url effect resolves the local file, the surface
 * listener supplies a SurfaceTexture, and the player is built only once both exist. The ready and
 * failed flags choose between the spinner and the error text, and the speed, volume and loudness
 * effects re-apply once ready turns true.
 */
@Composable
fun OwnerVideoPlayer(
    url: String,
    fast: Boolean,
    muted: Boolean,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // Keyed on url, so a new url starts at null and the player effect waits until the new file has
    // been resolved.
    val source = remember(url) { mutableStateOf<String?>(null) }
    val surface = remember { mutableStateOf<SurfaceTexture?>(null) }
    // Shared by the effects, the dispose blocks and the surface callbacks; whichever of them
    // releases the player also sets it back to null.
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val viewRef = remember { mutableStateOf<TextureView?>(null) }
    val ready = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    // The player outlives recompositions, so completion calls the latest onDone.
    val done = rememberUpdatedState(onDone)

    LaunchedEffect(url) {
        // A new url drops the previous url's player and flags, so the effect below builds a new one.
        runCatching { player.value?.release() }
        player.value = null; ready.value = false; failed.value = false
        // This call suspends while the file downloads on IO. A null result means the download
        // failed, which sets failed and leaves source null, so no player is ever built.
        val f = OwnerMediaCache.file(ctx, url)
        val path = f?.absolutePath
        if (path == null) failed.value = true
        source.value = path
    }

    /* surface berilgach dataSource ishga tushadi — dekoder darrov oynaga bog'lanadi */
    LaunchedEffect(source.value, surface.value) {
        val path = source.value ?: return@LaunchedEffect
        val st = surface.value ?: return@LaunchedEffect
        // Guards against building a second player when only one of the keys changes.
        // onSurfaceTextureDestroyed clears player, so a recreated surface does get a fresh player.
        if (player.value != null) return@LaunchedEffect
        val mp = MediaPlayer()
        try {
            // The surface is attached before prepare, so the decoder renders straight into the
            // view.
            mp.setSurface(Surface(st))
            mp.setDataSource(path)
            mp.setOnVideoSizeChangedListener { _, w, h ->
                /* CENTER_CROP — videoni markazdan, cho'zmay kesib to'ldiramiz */
                val tv = viewRef.value
                // A zero width or height would divide by zero, and a view that is not yet attached
                // is skipped.
                if (tv != null && w > 0 && h > 0) {
                    val m = Matrix()
                    val vAspect = w.toFloat() / h
                    // Example: a 1920x1080 video gives vAspect ≈ 1.78, so x is stretched 1.78
                    // times about the view centre and y is left as is. A portrait 1080x1920 video
                    // instead scales y by 1/0.5625 ≈ 1.78. In a square view this undoes the
                    // stretch the view applies, and the view crops the overflow.
                    if (vAspect > 1f) {
                        m.setScale(vAspect, 1f, tv.width / 2f, tv.height / 2f)
                    } else {
                        m.setScale(1f, 1f / vAspect, tv.width / 2f, tv.height / 2f)
                    }
                    tv.setTransform(m)
                }
            }
            // Playback starts as soon as preparation ends. Setting ready also triggers the
            // loudness, speed and volume effects below.
            mp.setOnPreparedListener {
                it.start()
                ready.value = true
            }
            // Reads the updated-state holder, so the callback that runs is the latest onDone
            // passed in.
            mp.setOnCompletionListener { done.value() }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener and onDone is not reported for a failed video.
            mp.setOnErrorListener { _, _, _ ->
                failed.value = true
                true
            }
            // Returns at once; the prepared listener or the error listener is called later.
            mp.prepareAsync()
        } catch (e: Throwable) {
            // Covers failures such as an unreadable path in setDataSource. The player is still
            // stored below, so it gets released on dispose.
            failed.value = true
        }
        // Stored even when setup failed, so the guard above stops a retry on the same keys and the
        // dispose block can still release it.
        player.value = mp
    }
    DisposableEffect(Unit) {
        onDispose {
            runCatching {
                player.value?.apply {
                    // Calling stop on a player that is not playing could throw, so stop only runs
                    // while it plays. Any exception from an error state is swallowed by
                    // runCatching.
                    if (isPlaying) stop()
                }?.release()
            }
            player.value = null
        }
    }

    /* tayyor bo'lgach ovozni kuchaytiramiz */
    val boost = remember { mutableStateOf<LoudnessEnhancer?>(null) }
    // Runs whenever ready changes; only the true case attaches an enhancer, to whichever player is
    // current at that moment.
    LaunchedEffect(ready.value) {
        // A new url's player gets its own effect; the previous player's one is released first.
        if (ready.value) player.value?.let { boost.value?.release(); boost.value = boostLoudness(it) }
    }
    // Disables the effect before releasing it when the composable leaves the composition.
    DisposableEffect(Unit) {
        onDispose {
            runCatching {
                boost.value?.apply { setEnabled(false) }?.release()
            }
        }
    }

    // Keyed on ready as well, so a speed chosen before preparation is applied once the player can
    // accept playback params. Failures, such as unsupported params, are ignored.
    LaunchedEffect(fast, ready.value) {
        if (!ready.value) return@LaunchedEffect
        runCatching {
            player.value?.let {
                it.playbackParams = it.playbackParams.setSpeed(if (fast) 2f else 1f)
            }
        }
    }
    // Also re-runs when ready turns true, so the mute state chosen while loading is applied to the
    // prepared player. Calls on a null or idle player are absorbed by runCatching.
    LaunchedEffect(muted, ready.value) {
        val v = if (muted) 0f else 1f
        runCatching { player.value?.setVolume(v, v) }
    }

    Box(modifier, contentAlignment = Alignment.Center) {
        AndroidView(
            factory = { c ->
                TextureView(c).also {
                    viewRef.value = it
                    it.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                        override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                            // Setting the surface is one of the two keys that start the player
                            // effect.
                            surface.value = st
                        }

                        override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
                        }

                        // The surface is gone, so the player drawing into it is released and both
                        // holders are cleared. Returning true lets the TextureView release the
                        // SurfaceTexture.
                        override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                            runCatching { player.value?.release() }
                            player.value = null
                            surface.value = null
                            return true
                        }

                        override fun onSurfaceTextureUpdated(st: SurfaceTexture) {
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        // The spinner shows only while the video is still loading: it is neither ready nor failed.
        if (!ready.value && !failed.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(34.dp),
                color = Color.White,
                strokeWidth = 3.dp,
            )
        }
        if (failed.value) {
            Text(
                "Video ochilmadi",
                color = Color.White,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/* Ushlab turganda yoziladi, qo'yib yuborilganda saqlanadi. */
@Composable
fun OwnerVideoRecorder(
    hold: Boolean,
    cancel: Boolean,
    seconds: Int,
    front: Boolean = true,
    onFlip: (() -> Unit)? = null,
    onResult: (File?, Int, String?) -> Unit,
) {
    // Records a video circle while hold stays true and delivers it through onResult as (file,
    // seconds, message). A null file together with a message means an error to show; a null file
    // with a null message means a silent discard.
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The capture effect is keyed only on front and can run for up to 30 s, so it reads hold,
    // cancel and onResult through these holders to see their current values.
    val holdCur = rememberUpdatedState(hold)
    val cancelCur = rememberUpdatedState(cancel)
    val resultCur = rememberUpdatedState(onResult)
    // Created once per composition. COMPATIBLE mode renders the preview through a TextureView, and
    // FILL_CENTER fills the circle, cropping whatever overflows.
    val preview = remember {
        PreviewView(ctx).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }
    val recording = remember { mutableStateOf<Recording?>(null) }
    val camProvider = remember { mutableStateOf<ProcessCameraProvider?>(null) }

    // Changing front cancels the running effect, which goes through the cancellation branch below,
    // and starts again with the other camera.
    LaunchedEffect(front) {
        // Set only when the effect is cancelled, so that the Finalize event of the abandoned
        // recording deletes its file without calling onResult.
        val stopped = AtomicBoolean(false)
        // Suspends until the provider future completes. The listener runs on the main executor
        // once the future is done, so get() there does not block.
        val provider = suspendCoroutine<ProcessCameraProvider> { cont ->
            val future = ProcessCameraProvider.getInstance(ctx)
            future.addListener({ cont.resume(future.get()) }, ContextCompat.getMainExecutor(ctx))
        }
        camProvider.value = provider

        val previewUseCase = Preview.Builder().build()
        previewUseCase.setSurfaceProvider(preview.surfaceProvider)

        // Asks for HD, falling back to lower qualities but never below SD, at a target bitrate of
        // 1.5 Mbit/s.
        val recorder = Recorder.Builder()
            .setQualitySelector(
                QualitySelector.from(
                    Quality.HD,
                    FallbackStrategy.lowerQualityOrHigherThan(Quality.SD),
                ),
            )
            .setTargetVideoEncodingBitRate(1_500_000)
            .build()
        val videoCapture = VideoCapture.withOutput(recorder)

        /* so'ralgan kamera bo'lmasa, borini tanlaymiz */
        val wanted =
            if (front && provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)) {
                // Traces: front=true with a front camera gives front. front=false on a device with
                // only a front camera gives front. front=true with no front camera gives back.
                // front=false with a back camera gives back.
                CameraSelector.DEFAULT_FRONT_CAMERA
            } else if ((front || !provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) &&
                provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
            ) {
                CameraSelector.DEFAULT_FRONT_CAMERA
            } else {
                CameraSelector.DEFAULT_BACK_CAMERA
            }
        try {
            // Unbinding first drops use cases left bound by an earlier run, for example from
            // before a flip.
            provider.unbindAll()
            provider.bindToLifecycle(owner, wanted, previewUseCase, videoCapture)
        } catch (e: Exception) {
            resultCur.value(null, 0, "Kamera ochilmadi")
            return@LaunchedEffect
        }
        // If the finger was lifted while the camera was binding, nothing is recorded and the
        // result is reported as a silent empty one.
        if (!holdCur.value) {
            provider.unbindAll()
            resultCur.value(null, 0, null)
            return@LaunchedEffect
        }

        val dir = File(ctx.cacheDir, "ownervideo").also { it.mkdirs() }
        val file = File(dir, "rec_${System.currentTimeMillis()}.mp4")
        // Wall-clock start, used for the duration reported to onResult.
        val startedAt = System.currentTimeMillis()
        val rec = try {
            videoCapture.output
                .prepareRecording(
                    ctx,
                    FileOutputOptions.Builder(file).build(),
                )
                .withAudioEnabled()
                .start(ContextCompat.getMainExecutor(ctx)) { ev ->
                    if (ev !is VideoRecordEvent.Finalize) return@start
                    // This Finalize belongs to a recording stopped by cancellation, so its file is
                    // deleted and no result is sent.
                    if (stopped.get()) {
                        file.delete()
                        return@start
                    }
                    // Whole seconds, truncated: 999 ms gives 0, which counts as too short, and
                    // 1999 ms gives 1.
                    val took = ((System.currentTimeMillis() - startedAt) / 1000L).toInt()
                    provider.unbindAll()
                    // A cancel, an error, a run under one second, or a missing or empty file all
                    // discard the file.
                    if (cancelCur.value || ev.hasError() || took < 1 ||
                        !file.exists() || file.length() == 0L
                    ) {
                        file.delete()
                        // When several conditions hold at once, cancel wins and stays silent, then
                        // "too short", then the error text; a missing or empty file with no error
                        // gives no message.
                        val msg = when {
                            cancelCur.value -> null
                            took < 1 -> "Video juda qisqa"
                            ev.hasError() -> "Video yozilmadi"
                            else -> null
                        }
                        resultCur.value(null, 0, msg)
                    } else {
                        resultCur.value(file, took, null)
                    }
                }
        } catch (e: Exception) {
            provider.unbindAll()
            resultCur.value(null, 0, "Video yozilmadi")
            return@LaunchedEffect
        }
        // Kept so the dispose block can stop a recording that is still running.
        recording.value = rec
        /* bo'sh tursa ham qotib qolmasin — 30 soniyadan keyin o'zi to'xtaydi */
        try {
            // Waits until hold turns false or 30 s pass; in either case the recording is stopped
            // at the end.
            withTimeoutOrNull(30_000L) {
                snapshotFlow { holdCur.value }.first { !it }
            }
        } catch (e: CancellationException) {
            // Cancellation comes from a flip or from leaving the composition. The flag is set
            // before stop so that Finalize deletes the file instead of reporting it.
            stopped.set(true)
            runCatching { rec.stop() }
            throw e
        }
        // Stopping is asynchronous; the result reaches onResult only from the Finalize event
        // above.
        rec.stop()
    }
    // Covers leaving the composition in the middle of a recording: the recording is stopped and
    // the camera is unbound.
    DisposableEffect(Unit) {
        onDispose {
            runCatching { recording.value?.stop() }
            runCatching { recording.value = null }
            camProvider.value?.unbindAll()
            camProvider.value = null
        }
    }

    /* Butun ekran */
    Box(
        Modifier.fillMaxSize().background(Color(0xCC050514)),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(244.dp), contentAlignment = Alignment.Center) {
                AndroidView(
                    factory = { preview },
                    modifier = Modifier.size(228.dp).clip(CircleShape),
                )
                /* 30s ichida qancha yozilganini ko'rsatadi */
                val pct = (seconds / 30f).coerceIn(0f, 1f)
                // Draws a faint full ring and, over it, a progress arc starting at 12 o'clock.
                // With pct = seconds/30 clamped to [0, 1], seconds = 15 gives 0.5, which is a 180°
                // arc.
                Canvas(Modifier.fillMaxSize()) {
                    val stroke = 6.dp.toPx()
                    // The arc box is inset by half the stroke width on each side, so the stroke
                    // stays inside the canvas.
                    val inset = stroke / 2f
                    val tl = Offset(inset, inset)
                    val sz = Size(size.width - stroke, size.height - stroke)
                    drawArc(
                        color = Color.White.copy(alpha = 0.18f),
                        startAngle = 0f,
                        sweepAngle = 360f,
                        useCenter = false,
                        topLeft = tl,
                        size = sz,
                        style = Stroke(width = stroke),
                    )
                    // Grey when a cancel is armed and orange while recording; the dot beside the
                    // timer below uses the same colours.
                    drawArc(
                        color = Color(if (cancel) 0xFF94A3B8 else 0xFFFF8A68),
                        startAngle = -90f,
                        sweepAngle = pct * 360f,
                        useCenter = false,
                        topLeft = tl,
                        size = sz,
                        style = Stroke(width = stroke, cap = StrokeCap.Round),
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color.White.copy(alpha = 0.14f))
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(9.dp)
                            .clip(CircleShape)
                            .background(Color(if (cancel) 0xFF94A3B8 else 0xFFFF8A68)),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = if (cancel) {
                            "Qo'yib yuborsangiz \u2014 bekor"
                        } else {
                            // Example: seconds = 75 gives "1:15".
                            String.format("%d:%02d", seconds / 60, seconds % 60)
                        },
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The flip button appears only when a callback is given.
                if (onFlip != null) {
                    Spacer(Modifier.width(12.dp))
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.18f))
                            .clickable { onFlip() },
                        contentAlignment = Alignment.Center,
                    ) {
                        GlyphIcon(Glyph.Flip, color = Color.White, size = 22.dp)
                    }
                }
            }
        }
    }
}

/* true — fayl galereyaga yozildi. */
suspend fun saveMediaToGallery(ctx: Context, url: String, video: Boolean): Boolean {
    // Returns false when the cached file cannot be obtained, and also on any exception during the
    // copy, through getOrDefault.
    val file = OwnerMediaCache.file(ctx, url) ?: return false
    return withContext(Dispatchers.IO) {
        runCatching {
            // The extension comes from the cached file's name; a blank one falls back to mp4 or
            // jpg.
            val ext = file.extension.lowercase()
                .ifBlank { if (video) "mp4" else "jpg" }
            // Videos are always saved as mp4; images count as png only for a .png extension, and
            // everything else is saved as JPEG.
            val mime = when {
                video -> "video/mp4"
                ext == "png" -> "image/png"
                else -> "image/jpeg"
            }
            // Example: QuadaNia_<millis>.png. The millisecond stamp keeps names distinct between
            // saves.
            val name = "QuadaNia_${System.currentTimeMillis()}.${if (video) "mp4" else if (ext == "png") "png" else "jpg"}"
            // Before Android 10 the file is copied into a QuadaNia folder in the public Movies or
            // Pictures directory and then scanned, so it appears in the gallery.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val dir = File(
                    @Suppress("DEPRECATION")
                    Environment.getExternalStoragePublicDirectory(
                        if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
                    ),
                    "QuadaNia",
                ).also { it.mkdirs() }
                val out = File(dir, name)
                file.copyTo(out, overwrite = true)
                MediaScannerConnection.scanFile(ctx, arrayOf(out.absolutePath), arrayOf(mime), null)
            } else {
                // From Android 10 on, a MediaStore row is inserted with IS_PENDING=1 so the item
                // stays hidden while the bytes are written, and then it is flipped to 0.
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        (if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) +
                            "/QuadaNia",
                    )
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                // A null uri or a null stream throws here; runCatching catches it and the function
                // returns false.
                val uri = ctx.contentResolver.insert(collection, values)!!
                ctx.contentResolver.openOutputStream(uri)!!.use { out ->
                    FileInputStream(file).use { it.copyTo(out) }
                }
                // The values are cleared so that the update changes only IS_PENDING.
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                ctx.contentResolver.update(uri, values, null, null)
            }
            true
        }.getOrDefault(false)
    }
}

/* Xona media fayllari (rasm, ovoz, video) diskdagi keshi: har bir url bir marta yuklanadi. */
object OwnerMediaCache {
    /* null — yuklab bo'lmadi. */
    suspend fun file(ctx: Context, url: String): File? = withContext(Dispatchers.IO) {
        // Files live in cache/ownermedia.
        val dir = File(ctx.cacheDir, "ownermedia").also { it.mkdirs() }
        // Example: a url ending in "/photo.jpg" becomes "<hex of url.hashCode()>_photo.jpg". The
        // last segment is kept to 40 characters.
        val name = Integer.toHexString(url.hashCode()) + "_" + url.substringAfterLast('/').takeLast(40)
        val f = File(dir, name)
        // A file with non-zero length counts as already downloaded and is returned without network
        // access.
        if (f.length() > 0) return@withContext f
        runCatching {
            val part = File(dir, "$name.part")
            // Downloads into a .part file first, so an interrupted download never leaves a
            // non-empty file under the final name.
            URL(url).openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
            // An empty download or a failed rename deletes the .part file and returns null;
            // exceptions also give null.
            if (part.length() > 0 && part.renameTo(f)) f else null.also { part.delete() }
        }.getOrNull()
    }
}

/* Mikrofon: ruxsat va ovozli xabar yozuvi (m4a). */
object AppMedia {
    /* Oxirgi boshlangan yozuv fayli. */
    var recFile: File? = null
        private set

    /**
     * Checks only RECORD_AUDIO; hasCamMicPermission combines this check with CAMERA.
     */
    fun hasAudioPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /* Yozuv boshlangan MediaRecorder; mikrofon ochilmasa null. */
    fun startRecording(ctx: Context): MediaRecorder? {
        // Each call gets a new cache file named with the current millisecond.
        val f = File(ctx.cacheDir, "rec_${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else MediaRecorder()
        // The calls follow MediaRecorder's required order: source, format, encoder and its
        // parameters, output file, prepare, start. On any failure the recorder is released and
        // null is returned.
        return runCatching {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(64_000)
            r.setAudioSamplingRate(44_100)
            r.setOutputFile(f.absolutePath)
            r.prepare()
            r.start()
            // recFile is updated only after start succeeds. The returned recorder is already
            // running, and stopping and releasing it are left to the caller.
            recFile = f
            r
        }.getOrElse { r.release(); null }
    }
}

/**
 * True only when both camera and microphone permission are granted.
 */
fun hasCamMicPermission(ctx: Context): Boolean =
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
        AppMedia.hasAudioPermission(ctx)

/* Fayl base64 ko'rinishida (yuborish uchun); o'qib bo'lmasa null. */
fun fileToB64(file: File): String? =
    runCatching { Base64.encodeToString(file.readBytes(), Base64.NO_WRAP) }.getOrNull()

/**
 * A future listener that hands the provider, or the future's failure, to a suspended coroutine.
 */
private class ProviderFutureRunnable(
    private val cont: Continuation<ProcessCameraProvider>,
    private val future: ListenableFuture<ProcessCameraProvider>
) : Runnable {
    override fun run() {
        // If the future failed, the continuation resumes with that error.
        cont.resumeWith(runCatching { future.get() })
    }
}

/**
 * Returns as soon as the observed value is false. snapshotFlow emits the current value first, so
 * an already-released hold returns at once.
 */
private suspend fun awaitHoldReleased(holdState: State<Boolean>): Boolean {
    // Suspend until the user releases the hold button
    val snapshot = snapshotFlow { holdState.value }
    return snapshot.first { !it }
}

/*
 * Video-kruzhokni ko'rinishsiz yozadi: barmoq ushlab turilganda (ko'pi bilan limitMs), old kamera
 * bo'lsa o'shanda. true — fayl yozildi.
 */
suspend fun recordVideoToFile(
    ctx: Context, file: File, limitMs: Long, isHolding: () -> Boolean, onTick: (Int) -> Unit,
): Boolean {
    // The context itself must be a LifecycleOwner; otherwise nothing is recorded and the function
    // returns false.
    val owner = ctx as? LifecycleOwner ?: return false
    // A failed provider future resumes with its exception, which runCatching turns into a false
    // return.
    val provider = runCatching {
        suspendCoroutine<ProcessCameraProvider> { cont ->
            val future = ProcessCameraProvider.getInstance(ctx)
            future.addListener(ProviderFutureRunnable(cont, future), ContextCompat.getMainExecutor(ctx))
        }
    }.getOrNull() ?: return false
    // Binds only a capture use case, with no preview. It asks for SD and falls back as low as
    // LOWEST.
    val capture = VideoCapture.withOutput(
        Recorder.Builder()
            .setQualitySelector(QualitySelector.from(Quality.SD, FallbackStrategy.lowerQualityOrHigherThan(Quality.LOWEST)))
            .build(),
    )
    // Completed by the Finalize event: true when the recording ended without an error.
    val done = CompletableDeferred<Boolean>()
    // elapsedRealtime is monotonic, so the seconds passed to onTick are not thrown off by clock
    // changes.
    val startedAt = SystemClock.elapsedRealtime()
    val rec = try {
        // Uses the front camera when there is one, otherwise the back camera.
        val cam = if (provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)) CameraSelector.DEFAULT_FRONT_CAMERA
            else CameraSelector.DEFAULT_BACK_CAMERA
        provider.unbindAll()
        provider.bindToLifecycle(owner, cam, capture)
        capture.output.prepareRecording(ctx, FileOutputOptions.Builder(file).build())
            .withAudioEnabled()
            .start(ContextCompat.getMainExecutor(ctx)) { ev ->
                if (ev is VideoRecordEvent.Finalize) done.complete(!ev.hasError())
            }
    } catch (e: Exception) {
        provider.unbindAll()
        return false
    }
    // coroutineScope returns only after the ticker is cancelled, so onTick is never called after
    // this block.
    coroutineScope {
        val ticker = launch {
            // Every 500 ms reports the whole seconds elapsed, for example 2 at 2.4 s.
            while (true) { delay(500); onTick(((SystemClock.elapsedRealtime() - startedAt) / 1000).toInt()) }
        }
        // Waits until isHolding() is false or limitMs has passed; a timeout just ends the wait.
        withTimeoutOrNull(limitMs) { awaitHoldReleased(derivedStateOf { isHolding() }) }
        ticker.cancel()
    }
    rec.stop()
    // Gives Finalize up to 5 s; a timeout counts as failure.
    val ok = withTimeoutOrNull(5_000L) { done.await() } ?: false
    provider.unbindAll()
    // Success also requires a non-empty file.
    return ok && file.length() > 0
}

/* Video-kruzhok: birinchi kadr yumaloq oynada, davomiyligi; bosilsa ijro, uzoq bosilsa amallar. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun OwnerVideoCircle(
    url: String, durSec: Int, size: Dp, isMine: Boolean, onPlay: () -> Unit, onLongPress: () -> Unit,
) {
    val ctx = LocalContext.current
    // Keyed on url, so a new url clears the old frame.
    val frame = remember(url) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(url) {
        // Downloads the file, then makes the bitmap from videoCircleFrame on IO. A failed download
        // leaves the frame null and only the coloured background shows.
        frame.value = OwnerMediaCache.file(ctx, url)?.let { withContext(Dispatchers.IO) { videoCircleFrame(it) } }
    }
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(if (isMine) Color(0xFF0B6FA4) else GlassFill)
            .border(2.dp, GlassStroke, CircleShape)
            .combinedClickable(onLongClick = onLongPress, onClick = onPlay),
        contentAlignment = Alignment.Center,
    ) {
        // The frame is cropped to fill the circle and drawn under the play symbol and the
        // duration.
        frame.value?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        Text("\u25B6", color = Color.White, fontSize = 30.sp)
        // Example: durSec = 65 gives "1:05".
        Text(
            String.format("%d:%02d", durSec / 60, durSec % 60),
            color = Color.White, style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp)
                .clip(RoundedCornerShape(8.dp)).background(Color(0x66000000)).padding(horizontal = 6.dp),
        )
    }
}

/* Ovozli xabar: ijro/pauza, o'tgan qism chizig'i va davomiyligi; uzoq bosilsa amallar. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun OwnerVoiceBubble(url: String, durSec: Int, isMine: Boolean, accent: Color, onLongPress: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The playing flag, position and player are all keyed on url, so a new url starts stopped at
    // 0.
    val playing = remember(url) { mutableStateOf(false) }
    val pos = remember(url) { mutableStateOf(0) }
    val player = remember(url) { mutableStateOf<MediaPlayer?>(null) }
    // VoicePlayerDisposable receives the player holder and is keyed on url.
    DisposableEffect(url) { VoicePlayerDisposable(player) }
    // While playing stays true, polls the player position every 200 ms. When playing changes the
    // effect restarts, which ends the loop.
    LaunchedEffect(playing.value) {
        while (playing.value) {
            pos.value = runCatching { player.value?.currentPosition ?: 0 }.getOrDefault(0)
            delay(200)
        }
    }
    // Kept at least 1 so the progress division below never divides by zero when durSec is 0.
    val totalMs = (durSec * 1000).coerceAtLeast(1)
    Row(
        Modifier
            .width(220.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(if (isMine) Color(0xFF0B6FA4) else GlassFill)
            .combinedClickable(onLongClick = onLongPress, onClick = {})
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(accent)
                .clickable {
                    // Three cases: a playing bubble pauses; an existing paused player resumes;
                    // with no player yet, startVoicePlayback is launched with the state holders.
                    val mp = player.value
                    when {
                        playing.value -> { runCatching { mp?.pause() }; playing.value = false }
                        mp != null -> { runCatching { mp.start() }; playing.value = true }
                        else -> scope.launch { startVoicePlayback(ctx, url, playing, pos, player) }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(if (playing.value) "\u275A\u275A" else "\u25B6", color = Color(0xFF0B0B1A), fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        Box(Modifier.weight(1f).height(4.dp).clip(RoundedCornerShape(2.dp)).background(Color.White.copy(alpha = 0.25f))) {
            // Progress fraction: pos = 4500 ms with durSec = 9 gives 4500/9000 = 0.5, so half the
            // bar is filled; values are clamped to [0, 1].
            Box(Modifier.fillMaxWidth((pos.value.toFloat() / totalMs).coerceIn(0f, 1f)).height(4.dp).background(Color.White))
        }
        Spacer(Modifier.width(10.dp))
        Text(String.format("%d:%02d", durSec / 60, durSec % 60), color = Color.White, style = MaterialTheme.typography.labelSmall)
    }
}
