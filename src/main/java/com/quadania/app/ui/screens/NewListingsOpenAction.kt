/*
 * Click handler bound to one Dacha; invoking it calls onOpenDacha with that dacha.
 */
package com.quadania.app.ui.screens

import com.quadania.app.data.model.Dacha

internal class NewListingsOpenAction(
    private val onOpenDacha: (Dacha) -> Unit,
    private val dacha: Dacha,
) : () -> Unit {
    override operator fun invoke() {
        return onOpenDacha(dacha)
    }
}
