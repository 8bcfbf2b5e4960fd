/*
 * Sorts subscription states so that IdleState entries go first and MessageState entries are
 * ordered by name.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.license.IdleState
import com.telsaria.studio.intellij.ui.license.MessageState
import com.telsaria.studio.intellij.ui.license.SubscriptionState

// Idle states come first; message states are ordered by their message.
internal object ItemComparator : Comparator<SubscriptionState> {
    override fun compare(w1: SubscriptionState?, w2: SubscriptionState?): Int = compareItems(w1, w2)

    /**
     * The first argument is checked for IdleState before the second. Any pair that is neither idle
     * nor both MessageState gives 0, so a stable sort keeps their input order.
     */
    fun compareItems(w1: SubscriptionState?, w2: SubscriptionState?): Int = when {
        w1 is IdleState -> -1
        w2 is IdleState -> +1
        w1 is MessageState && w2 is MessageState -> compareValues(w1.name, w2.name)
        else -> 0
    }
}
