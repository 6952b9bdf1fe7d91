/*
 * Click callback that writes its fixed index into the shared galleryStart state.
 */
package com.quadania.app.ui.screens

import androidx.compose.runtime.MutableState

internal class GalleryStartClick(private val index: Int, private val galleryStart: MutableState<Int?>) : () -> Unit {
    override fun invoke() { galleryStart.value = index }
}
