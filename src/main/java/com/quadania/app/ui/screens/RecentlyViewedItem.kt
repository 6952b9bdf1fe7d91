/*
 * Supplies the content of one lazy-list item for recently viewed dachas. invoke reads the dacha at
 * the given index, then builds or reuses a remembered click callback that opens it. Finally it
 * draws the dacha through recentlyViewedCard. The composer and change flags are passed by hand, so
 * each start call must stay paired with its end call in the order shown.
 */
package com.quadania.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.quadania.app.data.model.Dacha
import kotlin.jvm.internal.Lambda

// RecentlyViewedCard as compiled code calls it: a composable lambda takes the composer and change
// flags after its own arguments. The cast is unchecked: a ComposableLambda reports arity 2 to a
// checked cast to a function type.
private val recentlyViewedCard: (Dacha, () -> Unit, Composer, Int) -> Unit = asCompiled { dacha, onClick -> RecentlyViewedCard(dacha, onClick) }

/**
 * Treats the composable lambda as whatever function type the caller declares; nothing checks that
 * the shapes match until the result is called.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> asCompiled(card: @androidx.compose.runtime.Composable (Dacha, () -> Unit) -> Unit): T = card as T

// Item content of the "recently viewed" lazy list: renders one card per dacha.
class RecentlyViewedItem(
    private val items: List<Dacha>,
    private val onOpenDacha: (Dacha) -> Unit
) : Lambda<Unit>(4), Function4<androidx.compose.foundation.lazy.LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(
        `$this$items`: androidx.compose.foundation.lazy.LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        sourceInformation(`$composer`, "C148@6730L22:LazyDsl.kt#428nma")
        var `$dirty` = `$changed`
        // When the caller's flags carry no answer for the scope, the composer is asked and the
        // result is recorded in $dirty; the next line does the same for index.
        if (`$changed` and 0xe == 0) `$dirty` = `$dirty` or if (`$composer`.changed(`$this$items`)) 0x4 else 0x2
        if (`$changed` and 0x70 == 0) `$dirty` = `$dirty` or if (`$composer`.changed(index)) 0x20 else 0x10
        // If neither argument changed and the composer allows skipping, the item keeps its
        // previous output and the body does not run.
        if (`$dirty` and 0x2db == 0x92 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(-632812321, `$dirty`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
        // index must lie within items; an out-of-range index throws.
        val dacha = items[index]
        `$composer`.startReplaceableGroup(1471269012)
        sourceInformation(`$composer`, "C*461@25727L22,461@25683L67:HomeScreen.kt#suf6z1")
        val openCallback = onOpenDacha
        val openedDacha = dacha
        `$composer`.startReplaceableGroup(-1633490746)
        sourceInformation(`$composer`, "CC(remember):HomeScreen.kt#9igjgp")
        // The callback is rebuilt only when onOpenDacha or the dacha differs from the previous
        // pass, or when nothing is stored yet.
        val invalid = (`$composer`.changed(openCallback) or `$composer`.changedInstance(openedDacha))
        var it = `$composer`.rememberedValue()
        if (invalid || it == Composer.Empty) {
            it = { openCallback(openedDacha) }
            `$composer`.updateRememberedValue(it)
        }
        // The cast holds because only the lambda written above is ever stored in this slot.
        @Suppress("UNCHECKED_CAST")
        val onClick = it as Function0<Unit>
        // Closes the remember group before drawing; the later endReplaceableGroup closes the outer
        // group opened before it.
        `$composer`.endReplaceableGroup()
        // Passes no change flags, leaving the card to compare its own arguments.
        recentlyViewedCard(dacha, onClick, `$composer`, 0)
        `$composer`.endReplaceableGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
