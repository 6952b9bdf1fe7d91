/*
 * Shows the owner club screen. It loads the club status once, then loads rooms and members only
 * while that status is "member". The screen keeps its state in remembered MutableStates.
 * sendOwnerClubRequest receives some of them and writes to them, so a successful request reloads
 * the status, and a change to "member" restarts the rooms effect. The total unread count is
 * written to the shared LocalStore.clubUnreadCount flow, and the top-bar badge reads it back. The
 * body shows a spinner, only the error, the membership gate, or the rooms-and-members list, in
 * that order of priority.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.model.ClubStatus
import com.quadania.app.data.model.OwnerMember
import com.quadania.app.data.model.OwnerRoom
import com.quadania.app.data.repository.DachaRepository
import com.quadania.app.ui.components.Text
import com.quadania.app.ui.theme.ChatDark
import com.quadania.app.ui.theme.GlassFill
import kotlinx.coroutines.launch

// Egalar klubi: a'zolik holati va so'rovi, xonalar (o'qilmaganlar soni bilan), a'zolar (onlayn avval).
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OwnerClubScreen(onOpenRoom: (String, String) -> Unit, onBack: () -> Unit) {
    val repository = remember { DachaRepository() }
    val scope = rememberCoroutineScope()
    val club = remember { mutableStateOf<ClubStatus?>(null) }
    val loading = remember { mutableStateOf(true) }
    val requesting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val rooms = remember { mutableStateOf<List<OwnerRoom>>(emptyList()) }
    val members = remember { mutableStateOf<List<OwnerMember>>(emptyList()) }
    // Collected from the global flow, so the badge also reflects writes made outside this screen.
    val unread = LocalStore.clubUnreadCount.collectAsState().value

    // The Unit key runs this once per entry into composition. Loading is cleared whether or not
    // the status arrived.
    LaunchedEffect(Unit) {
        club.value = repository.ownerClubStatus()
        // A null status leaves the body empty below this fixed error text.
        if (club.value == null) error.value = "Tarmoq xatosi"
        loading.value = false
    }
    // Xonalar va a'zolar faqat a'zolarga ochiq.
    LaunchedEffect(club.value?.status) {
        // Keyed on the status string, so this runs first with null and returns. It runs again when
        // a request reloads the status as "member". A key change cancels the previous run.
        if (club.value?.status != "member") return@LaunchedEffect
        // A null list means failure, and its err replaces any earlier error text.
        val (list, err) = repository.ownerRooms()
        if (list == null) { error.value = err; return@LaunchedEffect }
        rooms.value = list
        // Example: rooms with unread counts 2, 0 and 3 publish 5.
        LocalStore.clubUnreadCount.value = list.sumOf { it.unread }
        // Only the first room's members are loaded, and an empty room list leaves members empty.
        // sortedWith is stable, so members with the same online value keep the repository's order.
        list.firstOrNull()?.let { members.value = repository.ownerRoomMembers(it.key).sortedWith(OnlineDescendingComparator()) }
    }

    ChatDark {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize()) {
                TopAppBar(
                    title = { Text("Egalar klubi", fontWeight = FontWeight.Bold) },
                    navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "Orqaga") } },
                    actions = { if (unread > 0) Badge(Modifier.padding(end = 16.dp)) { Text("$unread") } },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
                )
                // This sits above the when, so an error shows alongside the spinner, the gate or
                // the list.
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp)) }
                val status = club.value
                // Loading is checked first, so the null status present during the initial load
                // shows a spinner rather than a blank body.
                when {
                    loading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                    status == null -> Unit
                    // Any status other than "member", including "pending", goes to the gate.
                    status.status != "member" -> ClubGate(status, requesting.value) {
                        // requesting is set before launching, so the button disables at once. The
                        // coroutine belongs to this composition's scope and is cancelled if the
                        // screen leaves.
                        requesting.value = true
                        error.value = null
                        scope.launch { sendOwnerClubRequest(repository, requesting, club, error) }
                    }
                    else -> LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        item { Text("Xonalar", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
                        // LazyColumn keys must be unique, so two rooms with the same key would
                        // fail.
                        items(rooms.value, key = { it.key }) { room -> ClubRoomRow(room, OpenRoomAction(onOpenRoom, room)) }
                        item {
                            Spacer(Modifier.size(8.dp))
                            // This count covers only the first room's members.
                            Text("A'zolar (${members.value.size})", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        }
                        items(members.value, key = { it.uid }) { ClubMemberRow(it) }
                    }
                }
            }
        }
    }
}

/* A'zo bo'lmaganlar uchun: holat va a'zolikka so'rov. */
@Composable
private fun ClubGate(status: ClubStatus, requesting: Boolean, onRequest: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Egalar klubi — dacha egalarining yopiq suhbati: mijoz so'rovlari, tajriba va bo'sh dachalar.")
        // "pending" shows a waiting note with no button. Every other non-member status shows the
        // request button.
        if (status.status == "pending") {
            Text("So'rovingiz ko'rib chiqilmoqda. E'loningiz tasdiqlangach a'zo bo'lasiz.", color = Color(0xFF8FD0F2))
        } else {
            // A missing dacha only adds a hint and does not disable the button.
            if (!status.hasDacha) Text("A'zo bo'lish uchun kamida bitta faol e'loningiz bo'lishi kerak.", color = Color.White.copy(alpha = 0.7f))
            Button(onClick = onRequest, enabled = !requesting) { Text(if (requesting) "Yuborilmoqda..." else "A'zolikka so'rov yuborish") }
        }
    }
}

@Composable
private fun ClubRoomRow(room: OwnerRoom, onClick: () -> Unit) {
    // clip comes before background and clickable, so the fill and the ripple follow the rounded
    // shape. The padding comes last, so it lies inside the clickable area.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(GlassFill).clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text take the leftover width and pushes the time and badge to the
        // end.
        Column(Modifier.weight(1f)) {
            Text(room.title, fontWeight = FontWeight.Bold)
            // Example: preview "Salom" with nick "ali" gives "ali: Salom", with no nick it gives
            // "Salom", and with no preview a 12-member room gives "12 a'zo".
            val last = room.lastPreview?.let { p -> room.lastNick?.let { "$it: $p" } ?: p } ?: "${room.members} a'zo"
            Text(last, color = Color.White.copy(alpha = 0.65f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall)
        }
        Column(horizontalAlignment = Alignment.End) {
            // The time shows only when lastAt is present.
            room.lastAt?.let { Text(hhmmLocal(it), color = Color.White.copy(alpha = 0.5f), style = MaterialTheme.typography.labelSmall) }
            if (room.unread > 0) Badge { Text("${room.unread}") }
        }
    }
}

@Composable
private fun ClubMemberRow(m: OwnerMember) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The dot is green when the member is online and faint white otherwise.
        Box(Modifier.size(10.dp).clip(CircleShape).background(if (m.online) Color(0xFF34D399) else Color.White.copy(alpha = 0.25f)))
        Spacer(Modifier.width(10.dp))
        Column {
            // A null or blank name falls back to the nick.
            Text(m.name?.takeIf { it.isNotBlank() } ?: m.nick, fontWeight = FontWeight.SemiBold)
            // The dacha part is appended only when it is non-null.
            Text("@${m.nick}" + (m.dacha?.let { "  ·  🏡 $it" } ?: ""), color = Color.White.copy(alpha = 0.6f),
                style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Passes the room's key, then its title, to onOpenRoom when invoked.
 */
private class OpenRoomAction(
    private val onOpenRoom: (String, String) -> Unit,
    private val room: OwnerRoom,
) : () -> Unit {
    /**
     * The key is passed first, then the title, matching the onOpenRoom parameter order.
     */
    override fun invoke() {
        onOpenRoom(room.key, room.title)
    }
}

/**
 * For Booleans false sorts before true, so comparing b to a puts online members (true) ahead of
 * offline ones.
 */
private class OnlineDescendingComparator : Comparator<OwnerMember> {
    /**
     * Comparing b to a reverses the order: larger online values come first.
     */
    override fun compare(a: OwnerMember, b: OwnerMember): Int = compareValues(b.online, a.online)
}
