package com.telsaria.studio.intellij.ui.se.extensions

import java.awt.event.ActionEvent

/**
 * No-op consumer for action events.
 */
object EmptyActionListener : (ActionEvent) -> Unit {
    /**
     * Ignores the event, so the action triggers no behaviour at all.
     */
    override fun invoke(event: ActionEvent) {
        // do nothing
    }
}
