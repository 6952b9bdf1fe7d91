/*
 * Holds fixed composable slot contents for the booking screen: labels, icons and button bodies
 * that pair an icon with text. Each lambda is created once when the object initialises, and its
 * getter returns that same instance on every call, so a slot argument stays equal across
 * recompositions. Lambdas with a RowScope receiver go into row-shaped slots such as button
 * content, and the plain ones fit icon, label and placeholder slots. All texts are fixed Uzbek
 * strings with no translation step.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Directions
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quadania.app.ui.components.Text

// Shared composable lambdas used by the booking screen.
internal object BookingScreenSingletons {
    /**
     * Private like most fields here; callers reach it only through getCancelTextLambda, which
     * returns this stored instance rather than a new lambda.
     */
    private val cancelTextLambda: @Composable() (RowScope.() -> Unit) =
        @Composable { Text("Bekor qilish") }

    /**
     * This is the only public field without a getter, so callers read it directly.
     */
    val settingsTextLambda: @Composable (RowScope.() -> Unit) =
        @Composable { Text("Sozlamalarga o'tish") }

    fun getCancelTextLambda(): @Composable (RowScope.() -> Unit) =
        cancelTextLambda

    /**
     * contentDescription is set so screen readers announce this icon; the icons given null below
     * are treated as decorative.
     */
    private val backIconLambda: @Composable() (() -> Unit) = @Composable {
        Icon(Icons.Filled.ArrowBack, "Orqaga")
    }

    fun getBackIconLambda(): @Composable (() -> Unit) =
        backIconLambda

    /**
     * A 16dp icon, a 6dp gap and a label are placed in sequence inside the caller's row; the call,
     * directions and share bodies repeat this layout.
     */
    private val mapButtonLambda: @Composable() (RowScope.() -> Unit) = @Composable {
        Icon(Icons.Filled.Map, null, Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Xaritada ko'rish")
    }

    fun getMapButtonLambda(): @Composable (RowScope.() -> Unit) =
        mapButtonLambda

    /**
     * Uses the same icon, gap and label layout as mapButtonLambda, with a call icon.
     */
    private val callButtonLambda: @Composable() (RowScope.() -> Unit) = @Composable {
        Icon(Icons.Filled.Call, null, Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Qo'ng'iroq")
    }

    fun getCallButtonLambda(): @Composable (RowScope.() -> Unit) =
        callButtonLambda

    private val messagePlaceholderLambda: @Composable() (() -> Unit) = @Composable {
        Text("Xabaringizni yozing...")
    }

    fun getMessagePlaceholderLambda(): @Composable (() -> Unit) =
        messagePlaceholderLambda

    private val copyIconLambda: @Composable() (() -> Unit) = @Composable {
        Icon(Icons.Filled.ContentCopy, "Nusxalash")
    }

    fun getCopyIconLambda(): @Composable (() -> Unit) =
        copyIconLambda

    private val nameLabelLambda: @Composable() (() -> Unit) = @Composable {
        Text("Ismingiz familiyangiz")
    }

    fun getNameLabelLambda(): @Composable (() -> Unit) =
        nameLabelLambda

    private val personNameLambda: @Composable() (() -> Unit) = @Composable {
        Text("Sardor Aliyev")
    }

    fun getPersonNameLambda(): @Composable (() -> Unit) =
        personNameLambda

    private val personIconLambda: @Composable() (() -> Unit) = @Composable {
        Icon(Icons.Filled.Person, null)
    }

    fun getPersonIconLambda(): @Composable (() -> Unit) =
        personIconLambda

    /**
     * Has the same text as cancelTextLambda but is a separate instance, so getCancelOutlinedLambda
     * and getCancelTextLambda never return the same object.
     */
    private val cancelOutlinedLambda: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("Bekor qilish")
    }

    fun getCancelOutlinedLambda(): @Composable (RowScope.() -> Unit) =
        cancelOutlinedLambda

    private val changeTextLambda: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("O'zgartirish")
    }

    fun getChangeTextLambda(): @Composable (RowScope.() -> Unit) =
        changeTextLambda

    /**
     * Shares its icon, gap and label layout with the map, call and share bodies.
     */
    private val directionsButtonLambda: @Composable() (RowScope.() -> Unit) = @Composable {
        Icon(Icons.Filled.Directions, null, Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Yo'nalish")
    }

    fun getDirectionsButtonLambda(): @Composable (RowScope.() -> Unit) =
        directionsButtonLambda

    private val shareButtonLambda: @Composable() (RowScope.() -> Unit) = @Composable {
        Icon(Icons.Filled.Share, null, Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Chekni ulashish")
    }

    fun getShareButtonLambda(): @Composable (RowScope.() -> Unit) =
        shareButtonLambda

    /**
     * A text-only RowScope body, for a button that shows no icon.
     */
    private val backTextLambda: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("Orqaga qaytish")
    }

    fun getBackTextLambda(): @Composable (RowScope.() -> Unit) =
        backTextLambda

    /**
     * Uses the Close icon with its own description, distinct from backIconLambda's ArrowBack.
     */
    private val stopIconLambda: @Composable() (() -> Unit) = @Composable {
        Icon(Icons.Filled.Close, "To'xtatish")
    }

    fun getStopIconLambda(): @Composable (() -> Unit) =
        stopIconLambda

    /**
     * A decorative icon: its contentDescription is null, so screen readers skip it.
     */
    private val locationIconLambda: @Composable() (() -> Unit) = @Composable {
        Icon(Icons.Filled.LocationOn, null)
    }

    fun getLocationIconLambda(): @Composable (() -> Unit) =
        locationIconLambda

    private val locationDisabledLambda: @Composable() (() -> Unit) = @Composable {
        Text("Joylashuv xizmati o'chirilgan")
    }

    fun getLocationDisabledLambda(): @Composable (() -> Unit) =
        locationDisabledLambda

    private val gpsMessageLambda: @Composable() (() -> Unit) = @Composable {
        Text("Masofani hisoblash uchun qurilmangizda joylashuv (GPS) yoqilgan bo'lishi kerak. Sozlamalarga o'tib yoqasizmi?")
    }

    fun getGpsMessageLambda(): @Composable (() -> Unit) =
        gpsMessageLambda

    /**
     * Plain text lambda with no receiver, unlike the RowScope button labels above.
     */
    private val bookingStatusLambda: @Composable() (() -> Unit) = @Composable {
        Text("Bron holati")
    }

    fun getBookingStatusLambda(): @Composable (() -> Unit) =
        bookingStatusLambda
}
