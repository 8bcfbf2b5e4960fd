/*
 * Clicks the notification panel button whose id matches an intention's actionId, packaged as a
 * Runnable. It reads the top components of the given text editor from the FileEditorManagerImpl.
 * For each CubaEditorNotificationPanel among them, it looks up the button by that id and clicks it
 * only if one is found.
 */
package com.telsaria.studio.intellij.intention.notifypanel

import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl

internal class ClickActionButtonRunnable(private val intention: EditorNotificationIntention,
                                                 private val fileEditorManager: FileEditorManagerImpl,
                                                 private val fileEditor: TextEditor) : Runnable {

    override fun run() {
        val components = fileEditorManager.getTopComponents(fileEditor)
        // Every matching panel is searched, so if several panels hold a button with the id, each
        // of those buttons is clicked.
        for (component in components) {
            if (component is CubaEditorNotificationPanel) {
                val button: ActionButton? = component.findActionBtnById(intention.actionId);
                if (button != null) {
                    button.click()
                }
            }
        }
    }
}
