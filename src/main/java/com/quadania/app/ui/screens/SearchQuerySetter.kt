/*
 * String callback that hands each query unchanged to the view model's setSearchQuery.
 */
package com.quadania.app.ui.screens

import com.quadania.app.ui.viewmodel.ChatListViewModel

internal class SearchQuerySetter(
    private val receiver: ChatListViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) = receiver.setSearchQuery(query)
}
