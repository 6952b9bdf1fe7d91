/*
 * Shows the chat list screen in one of two modes, switched by the local searchMode flag: a search
 * for people by nickname, or the list of existing threads. Both modes read the same
 * ChatListViewModel state, and the field's edits reach the view model through SearchQuerySetter.
 * In list mode the threads are split into three sections, each backed by index-based key and
 * content-type helpers over one shared key function. Every row opens a thread through
 * onOpenThread, and ChatThreadRow draws the personal rows with an unread count taken from
 * LocalStore.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quadania.app.data.local.LocalStore
import com.quadania.app.data.model.ChatThread
import com.quadania.app.ui.components.PremiumLoader
import com.quadania.app.ui.components.Text
import com.quadania.app.ui.viewmodel.ChatListViewModel

/**
 * Suhbatlar ro'yxati: mening dachalarim, men yozgan dachalar va shaxsiy suhbatlar bo'limlari,
 * nik bo'yicha odam qidirish. Dachasiz suhbat (dachaId 0) — shaxsiy suhbat.
 */
@Composable
fun ChatListScreen(
    onOpenThread: (Int, Long, String, String) -> Unit,
    onBack: () -> Unit,
    viewModel: ChatListViewModel = viewModel(),
) {
    val context = LocalContext.current
    // With no keys, remember fetches the store once while the screen stays in composition, and
    // every row's unread count and open action reuse it.
    val store = remember { LocalStore.get(context) }
    val state by viewModel.state.collectAsState()
    // This is held with remember rather than rememberSaveable, so if the composition is recreated
    // the screen returns to list mode.
    var searchMode by remember { mutableStateOf(false) }
    // Runs each time the screen enters composition, so coming back from a thread reloads the list.
    LaunchedEffect(Unit) { viewModel.load() }

    Column(Modifier.fillMaxSize()) {
        // Leaving search mode also calls clearSearch, so the next search starts from an empty
        // query.
        if (searchMode) {
            TopAppBar(
                navigationIcon = {
                    IconButton(onClick = { searchMode = false; viewModel.clearSearch() }) { ChatListScreenSingletons.backIcon() }
                },
                title = {
                    TextField(
                        value = state.searchQuery,
                        onValueChange = remember(viewModel) { SearchQuerySetter(viewModel) },
                        placeholder = ChatListScreenSingletons.searchPlaceholder,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                },
            )
            // The bar sits above the results without hiding them, so earlier results stay visible
            // while a new search runs.
            if (state.searching) LinearProgressIndicator(Modifier.fillMaxWidth())
            LazyColumn(Modifier.fillMaxSize()) {
                // Lazy list keys must be unique, so each tid may appear only once in the search
                // results.
                items(state.searchResults, key = { it.tid }) { user ->
                    val name = user.name ?: user.nickname ?: "Foydalanuvchi"
                    // A search result opens a thread with 0 as the first argument and an empty
                    // third argument, so the thread has no dacha. The name comes from name, then
                    // nickname, then a fixed label.
                    Column(
                        Modifier.fillMaxWidth().clickable { onOpenThread(0, user.tid, "", name) }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                    ) {
                        // A null nickname shows as a bare "@".
                        Text("@${user.nickname.orEmpty()}", fontWeight = FontWeight.SemiBold)
                        user.name?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    }
                    HorizontalDivider()
                }
            }
        } else {
            // List mode: the back button leaves the screen, and the action button switches to
            // search mode.
            TopAppBar(
                navigationIcon = { IconButton(onClick = onBack) { ChatListScreenSingletons.listBackIcon() } },
                title = { Text("Suhbatlar", fontWeight = FontWeight.Bold) },
                actions = { IconButton(onClick = { searchMode = true }) { ChatListScreenSingletons.personSearchIcon() } },
            )
            // While loading, the loader replaces the whole list, including the new-chat button.
            if (state.loading) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { PremiumLoader(size = 48.dp) }
            else LazyColumn(Modifier.fillMaxSize()) {
                item {
                    Button(
                        onClick = { searchMode = true },
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        content = ChatListScreenSingletons.newChatButtonLabel,
                    )
                }
                // With no threads, the three filters below are all empty, so no section titles or
                // rows follow this message and only the bottom spacer comes after it.
                if (state.threads.isEmpty()) item(content = ChatListScreenSingletons.emptyChatsMessage)
                // The three filters split the threads with no overlap. A thread with a non-zero
                // dachaId goes to this section when ownerDacha is true and to asked when it is
                // false. Any thread with dachaId 0 is personal, whatever ownerDacha holds.
                val mine = state.threads.filter { it.dachaId != 0 && it.ownerDacha }
                val asked = state.threads.filter { it.dachaId != 0 && !it.ownerDacha }
                val personal = state.threads.filter { it.dachaId == 0 }
                // All three sections share this key, so keys must be unique across the whole list.
                // A thread with dachaId 12 and otherTid 345 gets "12:345", and personal threads
                // differ only by otherTid. The cast throws if an item is not a ChatThread.
                val key: (Any?) -> Any = { (it as ChatThread).let { t -> "${t.dachaId}:${t.otherTid}" } }
                if (mine.isNotEmpty()) sectionTitle("Mening dachalarim")
                // A new MyDachaThreadItemContent is built on each item composition and invoked
                // with the item scope as its receiver.
                items(mine.size, MyDachaThreadsKey(key, mine), MyDachaThreadsContentType(MyDachaThreadsDefaultContentType, mine)) { index ->
                    MyDachaThreadItemContent(mine, store, onOpenThread).invoke(this, index)
                }
                if (asked.isNotEmpty()) sectionTitle("Dachalar egalari bilan")
                items(asked.size, AskedThreadsKey(key, asked), AskedThreadsContentType(AskedThreadsDefaultContentType, asked)) { index ->
                    AskedThreadItemContent(asked, store, onOpenThread).invoke(this, index)
                }
                if (personal.isNotEmpty()) sectionTitle("Shaxsiy suhbatlar")
                // The unread count is read from the store during composition, so it updates only
                // when the row recomposes. The click action is remembered per store, thread and
                // callback.
                items(personal.size, PersonalThreadsKey(key, personal), PersonalThreadsContentType(PersonalThreadsDefaultContentType, personal)) { index ->
                    val thread = personal[index]
                    ChatThreadRow(
                        thread = thread,
                        unreadCount = store.unreadMessages(thread),
                        onClick = remember(store, thread, onOpenThread) { PersonalChatThreadOpenAction(store, thread, onOpenThread) },
                    )
                }
                // The spacer is always the last item, even when the list is empty.
                item(content = ChatListScreenSingletons.bottomSpacer)
            }
        }
    }
}

/**
 * Each title is an unkeyed item placed just before its section's rows.
 */
private fun LazyListScope.sectionTitle(title: String) = item {
    Text(
        title,
        Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** Bitta suhbat qatori: suhbatdosh, dacha, oxirgi xabar va o'qilmaganlar soni. */
@Composable
internal fun ChatThreadRow(thread: ChatThread, unreadCount: Int, onClick: () -> Unit) {
    // Non-blank text takes priority. Otherwise the first true flag wins, in the order photo,
    // voice, video, and with none set the preview is empty. For example, blank text with both a
    // photo and a voice flag gives "Rasm".
    val preview = thread.lastText?.takeIf { it.isNotBlank() } ?: when {
        thread.lastHasPhoto -> "Rasm"
        thread.lastHasVoice -> "Ovozli xabar"
        thread.lastHasVideo -> "Video"
        else -> ""
    }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The avatar shows the first character of otherName in upper case. An empty name leaves
        // the circle blank.
        Box(
            Modifier.size(44.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) { Text(thread.otherName.take(1).uppercase(), fontWeight = FontWeight.Bold) }
        // The weight gives this column all the width left over, which pushes the time and badge to
        // the right edge.
        Column(Modifier.weight(1f)) {
            Text(thread.otherName, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(thread.dachaName, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary, maxLines = 1)
            Text(
                (if (thread.lastFromMe) "Siz: " else "") + preview,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // This skips 11 characters and keeps the next 5. For a 10-character date, a separator
            // and then "14:30:00", it shows "14:30". A shorter string gives shorter or empty text
            // rather than an error.
            thread.lastAt?.let { Text(it.drop(11).take(5), style = MaterialTheme.typography.labelSmall) }
            // The badge appears only for a positive count.
            if (unreadCount > 0) Badge { Text("$unreadCount") }
        }
    }
}
