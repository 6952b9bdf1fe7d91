package com.quadania.app.ui.components

// O'zbek lotin yozuvidagi o'/g' tutuq belgisi: eski (oddiy ') va yangi (ʻ) ko'rinish.
private val UZ_MARK = Regex("([OoGg])['`ʻʼ‘’]")

/** o' / g' -> oʻ / gʻ (to'g'ri tutuq belgisi bilan). */
fun String.uzNew(): String = replace(UZ_MARK, "$1ʻ")

@JvmName("uzNewOf") fun uzNew(text: String): String = text.uzNew()

/** oʻ / g‘ / o` ... -> o' / g' (oddiy apostrof, qidiruv uchun). */
fun String.uzOld(): String = replace(UZ_MARK, "$1'")

@JvmName("uzOldOf") fun uzOld(text: String): String = text.uzOld()
