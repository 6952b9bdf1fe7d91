package com.quadania.app.ui.screens

import com.quadania.app.data.model.OwnerMember

private class OnlineDescendingComparator : Comparator<OwnerMember> {
    /**
     * Comparing b to a reverses the order: larger online values come first.
     */
    override fun compare(a: OwnerMember, b: OwnerMember): Int = compareValues(b.online, a.online)
}
