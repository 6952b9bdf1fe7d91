/*
 * Invokes onClick with only the pair's String first element; the Dacha list goes unused.
 */
package com.quadania.app.ui.components

import com.quadania.app.data.model.Dacha

internal class DistrictClickAction(
    private val onClick: (String) -> Unit,
    private val d: Pair<String, List<Dacha>>,
) : () -> Unit {
    override fun invoke() {
        onClick.invoke(d.first)
    }
}
