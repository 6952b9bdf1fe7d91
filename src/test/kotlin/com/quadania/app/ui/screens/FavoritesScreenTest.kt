/*
 * Checks the favourites screen against TestBackend: four dachas marked as favourites on the device
 * are listed, and compare mode lets at most three be picked and shown side by side in a dialog.
 * tapRow scrolls the list to a row and fires its semantics click, since a floating button can
 * cover rows near the bottom edge. Results are checked only inside the dialog, so the same names
 * in the list behind it are not counted.
 */
package com.quadania.app.ui.screens

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.quadania.app.TestBackend
import com.quadania.app.data.local.LocalStore
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoritesScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = TestBackend()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @After fun stop() = backend.stop()

    private fun tapRow(name: String) {
        // Scrolls the only scrollable list to the row so it is composed before it is clicked.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name))
        // The row's own click: near the bottom edge the compare button floats over it.
        compose.onNodeWithText(name).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test fun favouritesAreListedAndUpToThreeCompared() {
        // Marks dachas 1 to 4 as favourites before the app starts, so the screen opens with four.
        LocalStore.get(ctx).apply { setOnboardingDone(); listOf(1, 2, 3, 4).forEach { toggleFavorite(it) } }
        backend.launch()
        compose.onNodeWithText("Sevimlilar").performClick()
        // The count line is the sign that the favourites have loaded.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("4 ta sevimli dacha").fetchSemanticsNodes().isNotEmpty() }

        // Enters compare mode, where tapping rows selects them instead of opening them.
        compose.onNodeWithText("Solishtirish").performClick()
        // A fourth pick is refused: three is the most.
        listOf("Chorvoq Oromgohi", "Chimyon Tog' Uyi", "Oqtosh Bog'i", "Qibray Villa").forEach(::tapRow)
        // The button reports three picks although four rows were tapped.
        compose.onNodeWithText("Solishtirish (3)").performClick()

        // Counts matches only inside the dialog, leaving out the list rows behind it.
        val inDialog = { name: String -> compose.onAllNodes(hasText(name) and hasAnyAncestor(isDialog())) }
        inDialog("Chorvoq Oromgohi").assertCountEquals(1)
        inDialog("Oqtosh Bog'i").assertCountEquals(1)
        // Qibray Villa, tapped fourth, is left out of the comparison.
        inDialog("Qibray Villa").assertCountEquals(0)
        // A price of 1 200 000 appears exactly once in the comparison.
        inDialog("1 200 000").assertCountEquals(1)
    }
}
