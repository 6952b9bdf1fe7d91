package com.quadania.app.ui.screens

import com.quadania.app.data.model.OwnerRoom

/**
 * Passes the room's key, then its title, to onOpenRoom when invoked.
 */
private class OpenRoomAction(
    private val onOpenRoom: (String, String) -> Unit,
    private val room: OwnerRoom,
) : () -> Unit {
    override fun invoke() {
        onOpenRoom(room.key, room.title)
    }
}
