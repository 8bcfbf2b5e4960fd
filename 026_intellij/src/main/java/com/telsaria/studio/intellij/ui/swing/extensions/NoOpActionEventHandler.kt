/*
 * Action event handler that ignores every event it receives.
 */
package com.telsaria.studio.intellij.ui.swing.extensions

import java.awt.event.ActionEvent

object NoOpActionEventHandler : (ActionEvent) -> Unit {
    override fun invoke(event: ActionEvent) {
        // no-op
    }
}
