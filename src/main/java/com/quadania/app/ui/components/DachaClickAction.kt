package com.quadania.app.ui.components

import com.quadania.app.data.model.Dacha

/**
 * Binds a [Dacha] instance to [onClick] so the card click doesn't need a
 * full lambda.
 */
internal class DachaClickAction(
    private val onClick: (Dacha) -> Unit,
    private val dacha: Dacha,
) : () -> Unit {
    /**
     * Always passes the Dacha bound at construction, never another instance.
     */
    override fun invoke() = onClick(dacha)
}
