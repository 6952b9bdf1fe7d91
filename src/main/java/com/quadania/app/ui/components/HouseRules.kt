/*
 * Provides two Compose pieces for a dacha's stay rules: an owner-side editor that works on a
 * HouseRules value, and a read-only section that summarises a Dacha for guests. The editor keeps
 * no state of its own. Every keystroke or switch toggle produces a copied HouseRules that is
 * passed to onChange, and the caller must pass that copy back in as h for the change to show. The
 * section first turns Dacha fields into an ordered list of HrRow entries and only then draws them,
 * colouring each value by its ok flag.
 */
package com.quadania.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Liquor
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Man
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Woman
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quadania.app.data.model.Dacha
import com.quadania.app.data.model.HouseRules
import com.quadania.app.util.FixedRules

// Mehmon turlari va ularning belgilari.
private val GUEST_TYPES = listOf(
    "Oila" to Icons.Default.FamilyRestroom,
    "Ayollar kollektivi" to Icons.Default.Woman,
    "Erkaklar kollektivi" to Icons.Default.Man,
    "Korporativ" to Icons.Default.Groups,
)

// Vaqtni yozishda faqat raqam (4 ta) va avto ":" qo'yiladi — masalan "1907" → "19:07".
private fun fixTime(raw: String): String {
    // Non-digits are dropped before the four-digit cap, so pasted "19a0" becomes "190" and then
    // "19:0", and "12345" is cut to "1234", giving "12:34".
    val d = raw.filter { it.isDigit() }.take(4)
    // Up to two digits are kept as they are, so deleting back past the colon ("19:" reduces to
    // "19") never leaves a dangling separator.
    return if (d.length <= 2) d else "${d.take(2)}:${d.drop(2)}"
}

/**
 * Stateless editor: the fields show h exactly as given, so if the parent ignores onChange, the
 * typed text is lost on the next recomposition.
 */
@Composable
fun HouseRulesEditor(h: HouseRules, onChange: (HouseRules) -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    Card(Modifier.fillMaxWidth(), shape = shape) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Schedule, null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text("Joylashish tartibi", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            Text(
                "Mehmon dachaga qachon kirishi va chiqishi va sokin soatlar — hammasi e'londa ko'rinadi.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

            // Kirish / chiqish vaqti (masalan 19:00 va 12:00) — avto ":" qo'yiladi
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The number keyboard is only a hint, and whatever arrives is still run through
                // fixTime, so each value this field emits is digits with at most one colon after
                // the second digit.
                OutlinedTextField(value = h.checkIn, onValueChange = { onChange(h.copy(checkIn = fixTime(it))) },
                    label = { Text("Kirish vaqti") }, placeholder = { Text("19:00") }, singleLine = true,
                    modifier = Modifier.weight(1f),
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                        keyboardType = androidx.compose.ui.text.input.KeyboardType.Number))
                OutlinedTextField(value = h.checkOut, onValueChange = { onChange(h.copy(checkOut = fixTime(it))) },
                    label = { Text("Chiqish vaqti") }, placeholder = { Text("12:00") }, singleLine = true,
                    modifier = Modifier.weight(1f),
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                        keyboardType = androidx.compose.ui.text.input.KeyboardType.Number))
            }

            // E'tiboringizni tortadigan tartib: nikoh guvohnomasi qachon talab qilinadi.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Description, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(8.dp))
                Text("Oilaviy mehmonlardan nikoh guvohnomasi so'raladi",
                    modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                // Toggling writes only the marriage flag, and copy carries checkIn and checkOut
                // over unchanged.
                Switch(checked = h.marriage, onCheckedChange = { onChange(h.copy(marriage = it)) })
            }
        }
    }
}

/**
 * Rows are appended in a fixed order (four guest types, then alcohol, pets, marriage certificate,
 * check-in, check-out), and that order is the display order.
 */
@Composable
fun HouseRulesSection(d: Dacha) {
    // Ruxsat/taqiq ro'yxatlari (kichik harflarda)
    val allowed = d.rulesAllowed.map { it.lowercase() }
    // Both lists are lowercased so that the lowercase keys passed to add match whatever
    // capitalisation the owner used; ok below still receives the original lists.
    val banned = d.rulesBanned.map { it.lowercase() }
    val guestTypes = (d.guestTypes ?: "").split(",").map { it.trim() }.filter { it.isNotEmpty() }

    // 1) MEMBOR BELGILAMASI (badzi) — e'lon sahifasini ochganida darhol ko'rinadi.
    fun ok(i: Int) = FixedRules.state(FixedRules.all[i], d.rulesAllowed, d.rulesBanned, d.guestTypes)
    val memberChecks = listOf(
        Triple(Icons.Default.FamilyRestroom, "Oilalar", ok(0)),
        Triple(Icons.Default.Woman, "Ayollar guruhi", ok(1)),
        Triple(Icons.Default.Man, "Erkaklar guruhi", ok(2)),
        Triple(Icons.Default.Groups, "Korporativ tadbirlar", ok(3)),
    )

    val rows = mutableListOf<HrRow>()
    // These four rows are added unconditionally, each showing either allowed or not allowed.
    for ((icon, title, ok) in memberChecks) {
        rows.add(HrRow(icon, title, if (ok) "Mumkin" else "Mumkin emas", ok))
    }

    // Taqiqlar qatori — FAQAT egasi haqiqatan belgilagan bo'lsa, aks holda "noma'lum".
    fun ruleState(vararg keys: String): Boolean? {
        // Matching is by substring, and allowed wins: if "spirtli ichimliklar" is in both lists,
        // the alcohol row is true because the banned check is never reached.
        if (allowed.any { a -> keys.any { a.contains(it) } }) return true
        if (banned.any { b -> keys.any { b.contains(it) } }) return false
        // Null means the owner mentioned the rule in neither list.
        return null
    }
    fun add(icon: ImageVector, title: String, vararg keys: String) {
        // An unknown rule returns early and adds no row, rather than a row marked unknown.
        val state = ruleState(*keys) ?: return
        rows.add(HrRow(icon, title, if (state) "Mumkin" else "Mumkin emas", state))
    }
    // Either "spirtli" or "alkogol" appearing anywhere in an entry is enough to decide the alcohol
    // row.
    add(Icons.Default.Liquor, "Alkogol", "spirtli", "alkogol")
    add(Icons.Default.Pets, "Uy hayvonlari", "hayvon")
    // Only the exact value 1 shows the certificate row. Its null ok makes it render in the neutral
    // colour with normal weight.
    if (d.marriageCert == 1) {
        rows.add(HrRow(Icons.Default.Description, "Nikoh guvohnoma",
            "Oilaviy mehmonlar farzandsiz kelsa, nikoh guvohnomasini ko'rsatish so'raladi.", null))
    }
    // Kirish/chiqish vaqti faqat belgilangan bo'lsa ko'rsatiladi.
    d.checkinTime?.takeIf { it.isNotBlank() }?.let { rows.add(HrRow(Icons.Default.Login, "Kirish", "${d.checkinTime} dan", null)) }
    // Blank strings count as unset, so "  " adds no row, just like null.
    d.checkoutTime?.takeIf { it.isNotBlank() }?.let { rows.add(HrRow(Icons.Default.Logout, "Chiqish", "${d.checkoutTime} gacha", null)) }
    // Belgilanmagan taqiq/qoidalarni ko'rsatmaymiz — qatorlardan qancha to'lib kelsa o'shancha; "noma'lum" devorini tiqmaymiz.
    if (rows.isEmpty()) return  // hech narsa aniq emas — bo'limni umuman ko'rsatmaymiz, bo'sh sarlavha qolmasin

    // Allowed values use a fixed green that does not depend on the theme, while banned values take
    // the theme's error colour.
    val okColor = Color(0xFF34D399)
    val bannedColor = MaterialTheme.colorScheme.error
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Joylashish tartibi", style = MaterialTheme.typography.titleMedium)
        Surface(shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .5f)) {
            Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp)) {
                // The index is used only to decide where dividers go.
                rows.forEachIndexed { i, row ->
                    Row(modifier = Modifier.padding(vertical = 11.dp), verticalAlignment = Alignment.Top) {
                        Icon(row.icon, null, Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(row.title, fontWeight = FontWeight.Bold)
                            Text(row.value,
                                color = when (row.ok) {
                                    true -> okColor
                                    false -> bannedColor
                                    null -> MaterialTheme.colorScheme.onSurfaceVariant
                                },
                                fontWeight = if (row.ok == null) FontWeight.Normal else FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                    // With three rows, dividers follow rows 0 and 1 only, so none trails the last
                    // row.
                    if (i < rows.lastIndex) HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = .2f))
                }
            }
        }
    }
}
