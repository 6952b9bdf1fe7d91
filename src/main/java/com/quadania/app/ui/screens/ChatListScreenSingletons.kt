/*
 * Holds stateless composable pieces for the chat list screen, each a lambda built once with the
 * object and reused on every composition. Each receiver matches its slot: LazyItemScope lambdas
 * can be passed straight to a lazy list item, RowScope lambdas go to row-shaped content such as
 * button bodies, and plain ones go to icon and placeholder slots. All texts are fixed Uzbek
 * strings.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quadania.app.ui.components.Text

// Stateless composable lambdas shared by ChatListScreen.
object ChatListScreenSingletons {

    /**
     * backIcon and listBackIcon draw the same icon with the same description, but they are
     * separate instances.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ArrowBack,
            contentDescription = "Orqaga"
        )
    }

    internal val personSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.PersonSearch,
            contentDescription = "Odam qidirish"
        )
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(
            "Nik bo'yicha qidirish..."
        )
    }

    /**
     * Adds a fixed 16dp vertical gap as a lazy list item.
     */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier.height(
                height = 16.dp
            )
        )
    }

    internal val listBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ArrowBack,
            contentDescription = "Orqaga"
        )
    }

    internal val newChatButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "+ Yangi suhbat boshlash"
        )
    }

    /**
     * Adds 24dp padding on all sides. The colour is read from MaterialTheme when the lambda
     * composes, so it follows the active colour scheme.
     */
    internal val emptyChatsMessage: @Composable LazyItemScope.() -> Unit = {
        Text(
            modifier = Modifier.padding(
                all = 24.dp
            ),
            text = "Hali suhbat yo'q. Yuqoridagi qidiruv orqali odam toping.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
