package com.quadania.app.ui.screens

import com.quadania.app.ui.viewmodel.ChatThreadViewModel

// Function reference viewModel::setDraftText used as the text change callback.
internal class ChatThreadDraftTextSetter(
    private val viewModel: ChatThreadViewModel,
) : (String) -> Unit {
    /**
     * Forwards every value as is, with no trimming or empty check.
     */
    override fun invoke(value: String) {
        viewModel.setDraftText(value)
    }
}
