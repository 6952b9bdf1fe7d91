/*
 * Supplies the profile screen's fixed pieces of composable UI as top-level lambda values: icons,
 * labels, dialog messages, button contents, list spacers and an empty-bookings placeholder. Each
 * lambda's type matches the slot it fills. Plain `() -> Unit` suits icon, title and text slots,
 * `RowScope` receivers suit button content, and `LazyItemScope` receivers suit lazy list items.
 * None of them capture state, so every call site passes the same lambda instance. Some labels go
 * through `tr` with three variants of the text, and the others are fixed strings.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp

import com.quadania.app.ui.components.Text
import com.quadania.app.ui.theme.boldOrange

/**
 * The null content description makes the icon decorative, so accessibility services do not
 * announce it.
 */
internal val logOutIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.ExitToApp, null)
}

internal val logOutLabel: @Composable () -> Unit = {
    Text(com.quadania.app.i18n.tr("Chiqish", "Выйти", "Log out"))
}

/**
 * The message is split with `+` only to keep source lines short. The trailing space inside each
 * piece keeps the words apart once they are joined.
 */
internal val logOutMessage: @Composable () -> Unit = {
    Text(
        "Hisobingizdan chiqasiz. Sevimlilar va bronlar shu qurilmada saqlanib " +
        "qoladi, lekin qayta kirish uchun telefon raqamingizni tasdiqlashingiz " +
        "kerak bo'ladi."
    )
}

/**
 * The `RowScope` receiver lets this be passed straight as a button's content. The text takes the
 * theme's error color instead of the default content color.
 */
internal val logOutTextButton: @Composable RowScope.() -> Unit = {
    Text(com.quadania.app.i18n.tr("Chiqish", "Выйти", "Log out"), color = MaterialTheme.colorScheme.error)
}

internal val cancelTextButton: @Composable RowScope.() -> Unit = {
    Text(com.quadania.app.i18n.tr("Bekor qilish", "Отмена", "Cancel"))
}

internal val deleteAccountLabel: @Composable () -> Unit = {
    Text("Hisobni o'chirish")
}

internal val deleteAccountMessage: @Composable () -> Unit = {
    Text("Hisobingiz va shaxsiy ma'lumotlaringiz (ism, telefon, sevimlilar, yozishmalar) o'chiriladi, e'lonlaringiz yashiriladi. Buni qaytarib bo'lmaydi.")
}

internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Bekor qilish")
}

/**
 * Unlike `logOutIcon`, this icon has a content description, so accessibility services read it
 * aloud. It is also tinted `boldOrange` rather than the surrounding content color.
 */
internal val logOutIconWithLabel: @Composable () -> Unit = {
    Icon(Icons.Filled.ExitToApp, "Chiqish", tint = boldOrange)
}

internal val deleteAccountButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Hisobni o'chirish", color = MaterialTheme.colorScheme.error)
}

/**
 * The `LazyItemScope` receiver lets this be handed directly to a lazy list `item`, where it adds a
 * 24 dp vertical gap.
 */
internal val spacer24Item: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
}

/**
 * Renders exactly the same icon, description and tint as `logOutIconWithLabel`.
 */
internal val logOutIconMarked: @Composable () -> Unit = {
    Icon(Icons.Filled.ExitToApp, "Chiqish", tint = boldOrange)
}

/**
 * Same 24 dp gap as `spacer24Item`, held in a separate value.
 */
internal val spacer24ItemBottom: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
}

internal val usernameExample: @Composable () -> Unit = {
    Text("masalan: ali_99")
}

internal val cancelOutlined: @Composable RowScope.() -> Unit = {
    Text(com.quadania.app.i18n.tr("Bekor qilish", "Отмена", "Cancel"))
}

internal val changeOnce: @Composable RowScope.() -> Unit = {
    Text("O'zgartirish (1 marta)")
}

internal val backIconMarked: @Composable () -> Unit = {
    Icon(Icons.Filled.ArrowBack, "Orqaga")
}

/**
 * The column fills the row width and adds 24 dp above and below. Its children stack from the top
 * and are centered horizontally.
 */
internal val emptyBookings: @Composable LazyItemScope.() -> Unit = {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // `clip` comes before `background`, so the gradient is painted only inside the 60 dp
        // circle. The gradient runs from `surfaceVariant` to the same color at 60% alpha.
        Box(
            Modifier
                .size(60.dp)
                .clip(CircleShape)
                .background(
                    Brush.linearGradient(
                        listOf(
                            MaterialTheme.colorScheme.surfaceVariant,
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .6f)
                        )
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            // The 26 dp icon is centered in the circle by `contentAlignment`. It has a null
            // description, so it is decorative.
            Icon(
                Icons.Filled.Event, null,
                Modifier.size(26.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // A 10 dp gap separates the circle from the caption below it.
        Spacer(Modifier.height(10.dp))
        Text(
            "Hali bron so'rovlari yo'q",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Inside a button's row, this lays out an 18 dp icon, an 8 dp gap and the label from left to
 * right.
 */
internal val qrTicket: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.QrCode2, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(com.quadania.app.i18n.tr("QR chipta", "QR-билет", "QR ticket"))
}

/**
 * `maxLines = 1` keeps the label on a single line when the button is narrow. The icon is 16 dp
 * with a 6 dp gap.
 */
internal val calendarButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.CalendarMonth, null, Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text(com.quadania.app.i18n.tr("Kalendar", "Календарь", "Calendar"), maxLines = 1)
}

/**
 * Uses the same 16 dp icon and 6 dp gap as the calendar button, so the two buttons line up.
 */
internal val shareButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Share, null, Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text(com.quadania.app.i18n.tr("Ulashish", "Поделиться", "Share"), maxLines = 1)
}

/**
 * A third 24 dp spacer, with the same output as `spacer24Item`.
 */
internal val spacer24ItemAfterMessage: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
}
