package com.quadania.app.ui.screens

import android.content.Context
import android.widget.Toast

import com.quadania.app.data.api.ApiClient
import com.quadania.app.data.model.OwnerMessage

/** Videoni galereyaga saqlab, Toast ko'rsatadi. */
private suspend fun saveVideoAndToast(ctx: Context, vm: OwnerMessage) {
    // A null video becomes an empty string, which still goes to absUrl and the save.
    val pu = ApiClient.absUrl(vm.video ?: "")
    val saved = saveMediaToGallery(ctx, pu, true)
    Toast.makeText(ctx, if (saved) "Galereyaga saqlandi" else "Saqlab bo'lmadi", Toast.LENGTH_SHORT).show()
}
