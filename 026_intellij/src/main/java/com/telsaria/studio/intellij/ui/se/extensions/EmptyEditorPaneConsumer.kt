package com.telsaria.studio.intellij.ui.se.extensions

import javax.swing.JEditorPane

/**
 * No-op consumer for JEditorPane.
 */
object EmptyEditorPaneConsumer : (JEditorPane) -> Unit {
    /**
     * Leaves the editor pane untouched; its content and settings stay as they are.
     */
    override fun invoke(pane: JEditorPane) {
        // do nothing
    }
}
