package com.quadania.app.ui.theme

import androidx.compose.ui.graphics.Color

// Light theme
val BoldGreen = Color(0xFF0B6FA4)
/**
 * Values are 0xAARRGGBB. The leading FF makes every colour here fully opaque; for example,
 * 0xFF085780 is red 0x08, green 0x57, blue 0x80.
 */
val BoldGreenDeep = Color(0xFF085780)
val BoldGreenSoft = Color(0xFFE4F2FA)
val BoldGreenInk = Color(0xFF053A57)
val BoldOrange = Color(0xFFF2603C)
val BoldOrangeSoft = Color(0xFFFFEBE5)
val BoldOrangeInk = Color(0xFF5A1D0C)
val BoldIndigo = Color(0xFF4FA8D8)
val BoldIndigoSoft = Color(0xFFDCF3F9)
val BoldIndigoInk = Color(0xFF0D3A47)
val BoldCream = Color(0xFFF6F8FA)
val BoldCreamSunk = Color(0xFFE9EFF3)
val BoldCard = Color(0xFFFFFFFF)
val BoldOutline = Color(0xFFD3DDE5)
val BoldInk = Color(0xFF0F1E2B)
val BoldInkSoft = Color(0xFF43586A)

// Night theme
val BoldNightBg = Color(0xFF071A24)
/**
 * Night surfaces get lighter in order: background 0x071A24, card 0x0F2733, sunk 0x163342.
 */
val BoldNightCard = Color(0xFF0F2733)
val BoldNightSunk = Color(0xFF163342)
val BoldNightOutline = Color(0xFF234456)
val BoldNightInk = Color(0xFFEAF4F8)
val BoldNightInkSoft = Color(0xFF9FC0CC)

// Status colours
val BoldRed = Color(0xFFE02B2B)
val BoldRedSoft = Color(0xFFFFDAD6)
val BoldRedInk = Color(0xFF410002)
val BoldRedDark = Color(0xFF8C0009)
val RatingGold = Color(0xFFFFB020)
val VerifiedGreen = Color(0xFF34D399)
val FavoriteRed = Color(0xFFFF3B6B)

// Aliases of the palette above under the Dacha* names.
val DachaGreen = BoldGreen
val DachaGreenDark = BoldGreenDeep
val DachaGreenContainerLight = BoldGreenSoft
val DachaGreenOnContainerLight = BoldGreenInk
val DachaTerracotta = BoldOrange
val DachaTerracottaContainerLight = BoldOrangeSoft
val DachaTerracottaOnContainerLight = BoldOrangeInk
val DachaSky = BoldIndigo
val DachaSkyContainerLight = BoldIndigoSoft
val DachaSkyOnContainerLight = BoldIndigoInk
val DachaSand = BoldCream
val DachaSurfaceVariantLight = BoldCreamSunk
val DachaOutlineLight = BoldOutline
val DachaInk = BoldInk
val DachaInkVariant = BoldInkSoft
val DachaBackgroundDark = BoldNightBg
val DachaSurfaceDark = BoldNightCard
val DachaSurfaceVariantDark = BoldNightSunk
val DachaOutlineDark = BoldNightOutline
val DachaTextDark = BoldNightInk
val DachaTextVariantDark = BoldNightInkSoft
val DachaError = BoldRed
val DachaErrorContainerLight = BoldRedSoft
val DachaOnErrorContainerLight = BoldRedInk
val DachaErrorContainerDark = BoldRedDark
/**
 * Dark theme reuses the light error container pink as its on-container colour, so text on the dark
 * red container (BoldRedDark) stays light. Changing BoldRedSoft changes both.
 */
val DachaOnErrorContainerDark = DachaErrorContainerLight
