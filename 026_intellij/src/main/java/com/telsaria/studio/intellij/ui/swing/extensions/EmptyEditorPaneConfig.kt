/*
 * Editor pane configuration that leaves the pane unchanged when applied.
 */
package com.telsaria.studio.intellij.ui.swing.extensions

import javax.swing.JEditorPane

object EmptyEditorPaneConfig : (JEditorPane) -> Unit {
    override fun invoke(receiver: JEditorPane) {
        // no-op
    }
}
