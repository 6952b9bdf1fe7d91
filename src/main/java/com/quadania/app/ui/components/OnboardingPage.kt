package com.quadania.app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file, so no other file can build or read these pages.
 */
private data class OnboardingPage(val icon: ImageVector, val title: String, val body: String)
