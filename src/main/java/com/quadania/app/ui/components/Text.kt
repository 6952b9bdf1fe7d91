package com.quadania.app.ui.components

import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import com.quadania.app.data.local.LocalStore
import com.quadania.app.i18n.AutoTr

/** material3 Text; matn avval joriy til bo'yicha AutoTr lug'atidan o'tadi (topilmasa — o'zi). */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
) {
    val lang = LocalStore.language.collectAsState().value
    androidx.compose.material3.Text(
        AutoTr.translate(text, lang) ?: text,
        modifier = modifier, color = color, fontSize = fontSize, fontWeight = fontWeight, fontFamily = fontFamily,
        textDecoration = textDecoration, textAlign = textAlign, overflow = overflow, softWrap = softWrap,
        maxLines = maxLines, style = style,
    )
}

/** Bezakli matn (masalan @nik'lar ajratilgan): lug'atdan o'tmaydi, bezaklari saqlanadi. */
@Composable
fun Text(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
) {
    androidx.compose.material3.Text(text, modifier = modifier, color = color, style = style)
}
