package com.quadania.app.data.model

/**
 * Holds sort modes as string constants and one ordered list of them.
 */
object SortOrder {
    // 7 ta saralash rejimi
    const val DEFAULT = "Tavsiya etilgan"
    const val NEWEST = "Eng yangi"
    const val PRICE_ASC = "Arzon → qimmat"
    const val PRICE_DESC = "Qimmat → arzon"
    const val RATING = "Yuqori reyting"
    const val POPULAR = "Mashhur"
    const val NEARBY = "Yaqin atrofda"

    /**
     * Lists each mode once, but not in declaration order: NEARBY comes second and NEWEST last.
     */
    val ALL = listOf(DEFAULT, NEARBY, PRICE_ASC, PRICE_DESC, RATING, POPULAR, NEWEST)
}
