/*
 * Picks Material icons for free-text amenity and rule labels by lowercasing the label and scanning
 * ordered keyword tables for substring hits, falling back to a default icon. Amenity labels and
 * rule labels use separate tables. A third, independent keyword list sorts amenities into one of
 * two category strings. cleanLabel strips emoji and symbol characters from a label. Every member
 * is a stateless lookup over fixed lists.
 */
package com.quadania.app.util

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Balcony
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Deck
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Fireplace
import androidx.compose.material.icons.filled.Kitchen
import androidx.compose.material.icons.filled.Kitesurfing
import androidx.compose.material.icons.filled.Liquor
import androidx.compose.material.icons.filled.LocalParking
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Nightlife
import androidx.compose.material.icons.filled.OutdoorGrill
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Pool
import androidx.compose.material.icons.filled.Rule
import androidx.compose.material.icons.filled.SmokingRooms
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.filled.SportsBar
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.SportsTennis
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.Yard
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Qulaylik va qoida nomlaridan kalit so'zlar bo'yicha ikon tanlaydi.
 */
object AmenityIcons {
    /**
     * Searched top to bottom, and the first entry with any matching key wins, so an entry placed
     * higher takes precedence. Keys are lowercase substrings, so short keys like "tv", "ac" or
     * "car" also match inside longer words. Example: "Suzish havzasi" lowercases to "suzish
     * havzasi", contains "suzish havza", and returns Pool.
     */
    private val rules = listOf(
        listOf("suzish havza", "suzish", "hovuz", "basseyn", "pool") to Icons.Filled.Pool,
        listOf("playstation", "konsol", "o'yin", "oyin", "xbox") to Icons.Filled.SportsEsports,
        listOf("kompyuter", "computer", "noutbuk") to Icons.Filled.Computer,
        listOf("muzlatgich", "fridge", "xolodilnik") to Icons.Filled.Kitchen,
        listOf("karaoke") to Icons.Filled.MusicNote,
        listOf("bilyard", "billiard") to Icons.Filled.SportsBar,
        listOf("futbol", "football") to Icons.Filled.SportsSoccer,
        listOf("stol tennisi", "tennis") to Icons.Filled.SportsTennis,
        listOf("oshxona", "kuxna", "kitchen") to Icons.Filled.Kitchen,
        listOf("kalyan", "hookah", "chilim") to Icons.Filled.SmokingRooms,
        listOf("sauna", "hammom", "banya", "spa") to Icons.Filled.Spa,
        listOf("wifi", "wi-fi", "internet") to Icons.Filled.Wifi,
        listOf("mangal", "barbeku", "bbq", "grill", "shashlik") to Icons.Filled.OutdoorGrill,
        listOf("avtoturargoh", "parking", "parkovka") to Icons.Filled.LocalParking,
        listOf("tv", "televizor") to Icons.Filled.Tv,
        listOf("konditsioner", "kondicioner", "ac") to Icons.Filled.AcUnit,
        listOf("kamin", "fireplace") to Icons.Filled.Fireplace,
        listOf("balkon", "balcony") to Icons.Filled.Balcony,
        listOf("hovli", "yard", "bog'", "bogcha", "sad") to Icons.Filled.Yard,
        listOf("terassa", "terrace", "veranda", "ayvon") to Icons.Filled.Deck,
        listOf("avtomobil", "mashina", "car") to Icons.Filled.DirectionsCar,
        listOf("disko", "club", "night") to Icons.Filled.Nightlife,
        listOf("hayvon", "uy hayvon", "pet") to Icons.Filled.Pets,
        listOf("alkogol", "alcohol") to Icons.Filled.Liquor,
        listOf("uchish", "paragli", "skiy") to Icons.Filled.Kitesurfing
    )

    // Ko'ngilochar toifa kalit so'zlari
    private val entertainmentKeywords = listOf(
        "basseyn", "hovuz", "pool", "suzish", "playstation", "konsol", "oyin", "o'yin", "xbox",
        "kompyuter", "computer", "karaoke", "bilyard", "billiard", "futbol", "tennis", "kalyan",
        "sauna", "hammom", "banya", "spa", "disko", "club", "night", "kitesurfing", "paragli"
    )

    /**
     * Lowercases once, then returns the icon of the first rule whose keys occur anywhere in the
     * label. Returns Star when nothing matches, which includes an empty label.
     */
    fun forLabel(label: String): ImageVector {
        val l = label.lowercase()
        for ((keys, icon) in rules) {
            if (keys.any { l.contains(it) }) return icon
        }
        return Icons.Filled.Star
    }

    /**
     * Returns "Ko'ngilochar" if any entertainment keyword is a substring of the lowercased label,
     * otherwise "Boshqa". This list is separate from rules, so a label can get a specific icon
     * without counting as entertainment; for example, "Wi-Fi" gets Wifi but falls under "Boshqa".
     */
    fun categoryFor(label: String): String {
        val l = label.lowercase()
        return if (entertainmentKeywords.any { l.contains(it) }) "Ko'ngilochar" else "Boshqa"
    }

    /** Emoji va belgilarni nomdan olib tashlash uchun. */
    private val emojiRegex = Regex("[\\p{So}\\p{Cn}\\u200D\\uFE0F\\u2600-\\u27BF\\u2190-\\u21FF\\u2300-\\u23FF]+")

    /**
     * Removes every run of symbol, unassigned, zero-width-joiner, variation-selector, arrow,
     * technical and dingbat characters, then trims the leftover spaces. For example, "🏊 Basseyn"
     * becomes "Basseyn".
     */
    fun cleanLabel(label: String): String = label.replace(emojiRegex, "").trim()

    /**
     * Matched with the same first-hit substring scan as rules, so order decides which glyph a
     * label with several keys gets. For example, "Oila va bolalar" hits "oila" before "bola" and
     * returns the family glyph.
     */
    private val ruleIconRules = listOf(
        listOf("oila", "family") to RuleGlyphs.family,
        listOf("ayol", "women") to RuleGlyphs.woman,
        listOf("erkak") to RuleGlyphs.man,
        listOf("kompaniya", "korporativ", "corporate", "guruh") to RuleGlyphs.group,
        listOf("18 yosh", "18+", "kattalar") to Icons.Filled.Badge,
        listOf("spirtli", "alkogol", "alcohol") to RuleGlyphs.bottle,
        listOf("chekish", "tamaki", "smoking") to Icons.Filled.SmokingRooms,
        listOf("hayvon", "pet") to Icons.Filled.Pets,
        listOf("musiqa", "tantana", "music", "bayram") to Icons.Filled.Celebration,
        listOf("mangal", "olov", "grill", "fire") to Icons.Filled.OutdoorGrill,
        listOf("tungi", "tovush", "23:00", "night") to Icons.Filled.Bedtime,
        listOf("bola", "child") to Icons.Filled.ChildCare,
        listOf("korporativ", "corporate") to Icons.Filled.BusinessCenter
    )

    /**
     * Runs the same lowercase substring scan over ruleIconRules; labels with no match get the
     * generic Rule icon.
     */
    fun forRuleLabel(label: String): ImageVector {
        val l = label.lowercase()
        for ((keys, icon) in ruleIconRules) if (keys.any { l.contains(it) }) return icon
        return Icons.Filled.Rule
    }
}
