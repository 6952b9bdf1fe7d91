/*
 * Supplies a bottom picker panel for emoji and stickers, plus a test for whether a piece of text
 * is made only of a few emoji symbols. The panel reads its categories and packs from EmojiData and
 * keeps the selected tab, category and pack in remembered local state. It reports picks only
 * through its three callbacks, so what happens to the chosen text is left to the caller.
 * isStickerText walks a string by code point, skips modifiers that do not count as separate
 * symbols, and accepts one to three symbol code points.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quadania.app.ui.components.Text

/**
 * Returns true only when the trimmed text holds one to three symbol code points and nothing else:
 * for example "👍🏻" counts 👍 and skips the skin tone (count 1, true), "❤️" counts U+2764 and skips
 * U+FE0F (count 1, true), "hi" fails on 'h', and four emoji give count 4 (false).
 */
fun isStickerText(t: String): Boolean {
    val s = t.trim()
    // Empty or whitespace-only text is rejected, and the 24 limit is measured in UTF-16 chars
    // after trimming, not in code points.
    if (s.isEmpty() || s.length > 24) return false
    var count = 0
    var i = 0
    while (i < s.length) {
        val cp = s.codePointAt(i)
        i += Character.charCount(cp)
        // These modifiers join or restyle the neighbouring symbol, so they are skipped without
        // counting and a ZWJ sequence adds one count per joined part.
        if (cp == 0xFE0F || cp == 0x200D) continue          // variation selector / ZWJ
        if (cp in 0x1F3FB..0x1F3FF) continue                // skin tone
        val type = Character.getType(cp)
        // A code point qualifies if its Unicode type is OTHER_SYMBOL or SURROGATE, or if it falls
        // in one of the listed ranges, which also admits U+2764 whatever its type.
        val isSymbol = type == Character.OTHER_SYMBOL.toInt() ||
                type == Character.SURROGATE.toInt() ||
                cp in 0x1F000..0x1FAFF ||
                cp in 0x2600..0x26FF || cp in 0x2700..0x27BF || cp in 0x2B00..0x2BFF || cp == 0x2764
        // Any letter, digit or whitespace rejects the whole text at once, so "👍 👍" fails on the
        // inner space and a digit-based keycap fails on its digit.
        if (!isSymbol || Character.isLetterOrDigit(cp) || Character.isWhitespace(cp)) return false
        count++
    }
    // Text made only of skipped modifiers leaves count at 0 and is rejected.
    return count in 1..3
}

// Bottom emoji/sticker panel.
@Composable
fun EmojiPanel(onEmoji: (String) -> Unit, onSticker: (String) -> Unit, onBackspace: () -> Unit) {
    var tab by remember { mutableStateOf(0) }      // 0 = Emoji, 1 = Stikerlar
    // Index into EmojiData.emojiCats; it stays set while the sticker tab is shown, so returning to
    // the emoji tab restores the last category.
    var emojiCat by remember { mutableStateOf(0) }
    // Index into EmojiData.stickerPacks, also kept across tab switches.
    var packIdx by remember { mutableStateOf(0) }
    Column(modifier = Modifier.fillMaxWidth().height(300.dp)
        .background(Brush.verticalGradient(listOf(Color(0xF0180F45), Color(0xF00A0D26))))) {
        // Tab pills
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Row(modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(Color.White.copy(0.1f)).padding(3.dp)) {
                // The label's position in this list is the tab value it selects, so reordering the
                // labels changes which content each pill shows.
                listOf("Emoji", "Stikerlar").forEachIndexed { idx, label ->
                    Box(modifier = Modifier.clip(RoundedCornerShape(17.dp))
                        .background(if (tab == idx) Brush.linearGradient(listOf(Color(0xFF0B6FA4), Color(0xFF0B6FA4))) else Brush.linearGradient(listOf(Color.Transparent, Color.Transparent)))
                        .clickable { tab = idx }.padding(horizontal = 18.dp, vertical = 7.dp),
                        contentAlignment = Alignment.Center) {
                        Text(label, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
            // The weighted spacer pushes the backspace button to the right edge of the header row.
            Spacer(Modifier.weight(1f))
            // Backspace is offered only on the emoji tab.
            if (tab == 0) {
                Box(modifier = Modifier.size(38.dp).clip(CircleShape).background(Color.White.copy(0.1f))
                    .clickable { onBackspace() }, contentAlignment = Alignment.Center) {
                    Text("⌫", color = Color.White, fontSize = 18.sp)
                }
            }
        }
        // Category chips
        Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (tab == 0) {
                // Each chip shows the category's first pair element as its icon, and a tap stores
                // the chip's index.
                EmojiData.emojiCats.forEachIndexed { idx, cat ->
                    Box(modifier = Modifier.size(40.dp).clip(RoundedCornerShape(14.dp))
                        .background(if (emojiCat == idx) Color.White.copy(0.2f) else Color.Transparent)
                        .border(1.dp, if (emojiCat == idx) Color.White.copy(0.3f) else Color.Transparent, RoundedCornerShape(14.dp))
                        .clickable { emojiCat = idx }, contentAlignment = Alignment.Center) {
                        Text(cat.first, fontSize = 20.sp)
                    }
                }
            } else {
                // Pack chips show the pack's icon (second) before its name (first).
                EmojiData.stickerPacks.forEachIndexed { idx, pack ->
                    Row(modifier = Modifier.clip(RoundedCornerShape(16.dp))
                        .background(Color.White.copy(if (packIdx == idx) 0.2f else 0.06f))
                        .clickable { packIdx = idx }.padding(horizontal = 12.dp, vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text(pack.second, fontSize = 18.sp)
                        Spacer(Modifier.width(6.dp))
                        Text(pack.first, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        if (tab == 0) {
            // emojiCat is only ever set from indices of emojiCats, so this lookup stays in range
            // as long as the list is not shortened while the panel is shown.
            val cat = EmojiData.emojiCats[emojiCat].second
            // Adaptive(44.dp) fits as many 44 dp columns as the width allows, and the grid fills
            // the rest of the 300 dp column height.
            LazyVerticalGrid(columns = GridCells.Adaptive(44.dp), modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
                items(cat.size) { i ->
                    Box(modifier = Modifier.size(44.dp).clickable { onEmoji(cat[i]) }, contentAlignment = Alignment.Center) {
                        Text(cat[i], fontSize = 24.sp)
                    }
                }
            }
        } else {
            // The third element of the selected pack is its sticker list; packIdx is in range for
            // the same reason as emojiCat.
            val stickers = EmojiData.stickerPacks[packIdx].third
            LazyVerticalGrid(columns = GridCells.Adaptive(76.dp), modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp)) {
                items(stickers.size) { i ->
                    Box(modifier = Modifier.size(76.dp).padding(4.dp), contentAlignment = Alignment.Center) {
                        // Only the sticker text itself is clickable, not its whole 76 dp cell.
                        Text(stickers[i], fontSize = 36.sp,
                            modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Color.Transparent)
                                .clickable { onSticker(stickers[i]) }.padding(4.dp))
                    }
                }
            }
        }
    }
}

/* Panel ma'lumoti: emoji toifalari (belgi, emojilar) va stiker to'plamlari (nom, belgi, stikerlar). */
object EmojiData {
    /**
     * Each pair is (chip icon, emoji list); the icon is also the first emoji of its list.
     */
    val emojiCats: List<Pair<String, List<String>>> = listOf(
        "😀" to listOf("😀", "😁", "😂", "🤣", "😊", "😍", "😘", "😎", "🤔", "😴", "😢", "😡", "🥳", "😮"),
        "👍" to listOf("👍", "👎", "👏", "🙏", "💪", "🤝", "👋", "✌️", "👌", "🙌"),
        "🏡" to listOf("🏡", "🏠", "🌳", "🌲", "🌊", "🏊", "⛰️", "🔥", "🍖", "🍉", "☀️", "🌙", "⭐", "🚗"),
        "❤️" to listOf("❤️", "🧡", "💛", "💚", "💙", "💜", "🖤", "💯", "✅", "❌", "❗", "❓", "🎉", "🎁"),
    )
    /**
     * Each triple is (pack name, chip icon, stickers); the strings passed to onSticker come from
     * the third list.
     */
    val stickerPacks: List<Triple<String, String, List<String>>> = listOf(
        Triple("Dacha", "🏡", listOf("🏡", "🌳", "🏊", "🔥", "🍖", "⛰️", "🌊", "☀️")),
        Triple("Kayfiyat", "😎", listOf("😎", "🥳", "😍", "🤩", "😴", "🤔", "🙏", "👍")),
    )
}
