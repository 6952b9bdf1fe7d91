/*
 * Pulls one preview frame from a recorded video circle with MediaMetadataRetriever, and turns any
 * exception into null.
 */
package com.quadania.app.ui.screens

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Кадр кружка на 0.3 с для превью; null, если кадр не получен. */
internal fun videoCircleFrame(file: java.io.File): ImageBitmap? = runCatching {
    val mmr = android.media.MediaMetadataRetriever()
    try {
        mmr.setDataSource(file.absolutePath)
        // The time is in microseconds (0.3 s), and OPTION_CLOSEST_SYNC returns the nearest key frame,
        // not the exact one.
        val bmp = mmr.getFrameAtTime(300_000L, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        bmp?.asImageBitmap()
    } finally {
        mmr.release()
    }
}.getOrNull()
