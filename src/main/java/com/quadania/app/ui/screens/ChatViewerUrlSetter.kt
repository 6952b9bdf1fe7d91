package com.quadania.app.ui.screens

import androidx.compose.runtime.MutableState

// Stores the tapped media URL as the viewer URL.
internal class ChatViewerUrlSetter(
    private val viewerUrlDelegate: MutableState<String?>,
) : (String) -> Unit {
    /**
     * Only ever sets a URL, never null, so each tap replaces the previous URL.
     */
    override fun invoke(url: String) {
        viewerUrlDelegate.value = url
    }
}
