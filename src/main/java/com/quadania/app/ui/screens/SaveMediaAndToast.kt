package com.quadania.app.ui.screens

import android.content.Context
import android.widget.Toast

/** Rasmni galereyaga saqlab, Toast ko'rsatadi. */
private suspend fun saveMediaAndToast(ctx: Context, pu: String) {
    // Passes false here, while the video path passes true.
    val saved = saveMediaToGallery(ctx, pu, false)
    // Shown after the save finishes, so the message reports its result.
    Toast.makeText(ctx, if (saved) "Galereyaga saqlandi" else "Saqlab bo'lmadi", Toast.LENGTH_SHORT).show()
}
