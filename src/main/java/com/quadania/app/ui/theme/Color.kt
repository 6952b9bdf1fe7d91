package com.quadania.app.ui.theme

import androidx.compose.ui.graphics.Color

// Light theme
val boldGreen = Color(0xFF0B6FA4)
/**
 * Values are 0xAARRGGBB. The leading FF makes every colour here fully opaque; for example,
 * 0xFF085780 is red 0x08, green 0x57, blue 0x80.
 */
val boldGreenDeep = Color(0xFF085780)
val boldGreenSoft = Color(0xFFE4F2FA)
val boldGreenInk = Color(0xFF053A57)
val boldOrange = Color(0xFFF2603C)
val boldOrangeSoft = Color(0xFFFFEBE5)
val boldOrangeInk = Color(0xFF5A1D0C)
val boldIndigo = Color(0xFF4FA8D8)
val boldIndigoSoft = Color(0xFFDCF3F9)
val boldIndigoInk = Color(0xFF0D3A47)
val boldCream = Color(0xFFF6F8FA)
val boldCreamSunk = Color(0xFFE9EFF3)
val boldCard = Color(0xFFFFFFFF)
val boldOutline = Color(0xFFD3DDE5)
val boldInk = Color(0xFF0F1E2B)
val boldInkSoft = Color(0xFF43586A)

// Night theme
val boldNightBg = Color(0xFF071A24)
/**
 * Night surfaces get lighter in order: background 0x071A24, card 0x0F2733, sunk 0x163342.
 */
val boldNightCard = Color(0xFF0F2733)
val boldNightSunk = Color(0xFF163342)
val boldNightOutline = Color(0xFF234456)
val boldNightInk = Color(0xFFEAF4F8)
val boldNightInkSoft = Color(0xFF9FC0CC)

// Status colours
val boldRed = Color(0xFFE02B2B)
val boldRedSoft = Color(0xFFFFDAD6)
val boldRedInk = Color(0xFF410002)
val boldRedDark = Color(0xFF8C0009)
val ratingGold = Color(0xFFFFB020)
val verifiedGreen = Color(0xFF34D399)
val favoriteRed = Color(0xFFFF3B6B)

// Aliases of the palette above under the Dacha* names.
val DachaGreen = boldGreen
val DachaGreenDark = boldGreenDeep
val DachaGreenContainerLight = boldGreenSoft
val DachaGreenOnContainerLight = boldGreenInk
val DachaTerracotta = boldOrange
val DachaTerracottaContainerLight = boldOrangeSoft
val DachaTerracottaOnContainerLight = boldOrangeInk
val DachaSky = boldIndigo
val DachaSkyContainerLight = boldIndigoSoft
val DachaSkyOnContainerLight = boldIndigoInk
val DachaSand = boldCream
val DachaSurfaceVariantLight = boldCreamSunk
val DachaOutlineLight = boldOutline
val DachaInk = boldInk
val DachaInkVariant = boldInkSoft
val DachaBackgroundDark = boldNightBg
val DachaSurfaceDark = boldNightCard
val DachaSurfaceVariantDark = boldNightSunk
val DachaOutlineDark = boldNightOutline
val DachaTextDark = boldNightInk
val DachaTextVariantDark = boldNightInkSoft
val DachaError = boldRed
val DachaErrorContainerLight = boldRedSoft
val DachaOnErrorContainerLight = boldRedInk
val DachaErrorContainerDark = boldRedDark
/**
 * Dark theme reuses the light error container pink as its on-container colour, so text on the dark
 * red container (boldRedDark) stays light. Changing boldRedSoft changes both.
 */
val DachaOnErrorContainerDark = DachaErrorContainerLight

// Telefon orqali kirish ekrani va egalar xonasi nomlari (palitradan).
val BoldText = boldInk
val BoldTextSoft = boldInkSoft
val ErrorRed = boldRed
val WhiteCard = boldCard
// Qorong'i xona ustidagi shisha panel: yarim shaffof oq to'ldirish va chegara.
val GlassFill = Color(0x1FFFFFFF)
val GlassStroke = Color(0x33FFFFFF)
