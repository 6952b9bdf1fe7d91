package com.quadania.app.util

import androidx.compose.ui.graphics.vector.ImageVector

/** Фиксированное правило: подпись, ключевые слова для сопоставления и иконка. */
class FixedRule(val label: String, val keys: List<String>, val icon: ImageVector)
