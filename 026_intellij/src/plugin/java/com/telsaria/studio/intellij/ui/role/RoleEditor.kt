/*
 * A file editor that shows a role panel built from a factory and keeps it in step with the role
 * class in the file. Selecting the editor activates the panel with the file's first class, and
 * deselecting it deactivates the panel. A RoleModelSynchronization watches PSI changes and calls
 * back to reactivate the panel. The panel and the synchronization are both disposed along with
 * this editor.
 */
package com.telsaria.studio.intellij.ui.role

import com.telsaria.studio.backend.role.RolePsi
import com.intellij.codeHighlighting.BackgroundEditorHighlighter
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorLocation
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.beans.PropertyChangeListener
import javax.swing.JComponent

class RoleEditor<P : RoleEditorPanel>(val project: Project,
                                      private val myFile: VirtualFile,
                                      private val name: String,
                                      panelFactory: (String) -> P) : UserDataHolderBase(), FileEditor {
    /**
     * This id is unique per editor and is shared with the panel and the synchronization, so
     * commits made from this panel can be recognised and not reloaded.
     */
    private val groupId = nextGroupId()
    private val fileEditorManagerEx: FileEditorManagerEx = FileEditorManagerEx.getInstanceEx(project)

    /**
     * The listener refreshes the panel only when this editor is the selected one in the window
     * that holds it, so background tabs stay untouched until selectNotify. The lambdas read panel
     * only when they are called, which happens after construction has finished.
     */
    private val synchronization = RoleModelSynchronization(project, myFile, groupId, this, updateListener = { rolePsi ->
        val targetWindow = fileEditorManagerEx.windows.firstOrNull { window ->
            window.allComposites.any { composite ->
                composite.allEditors.contains(this)
            }
        }
        if (targetWindow?.selectedComposite?.selectedWithProvider?.fileEditor == this) {
            panel.activate(rolePsi)
        }
    }, filesProvider = { panel.additionalFiles }
    )

    /**
     * Registering the panel under this editor ties its disposal to the editor's.
     */
    private val panel = panelFactory(groupId).also { Disposer.register(this, it) }

    override fun selectNotify() {
        // This uses the first class in the file, not findRoleClass, so nothing happens if the file
        // has no class or RolePsi yields no instance for it.
        myFile.getFirstClass(project)?.let {
            val rolePsi = RolePsi.getInstance(it)
            if (rolePsi != null) {

                panel.activate(rolePsi)
            }
        }
    }

    /**
     * Deactivation runs on every deselect, so the panel must cope with a later activate call.
     */
    override fun deselectNotify() {
        panel.deactivate()
    }


    override fun getComponent(): JComponent = panel.component

    override fun getName(): String = name

    override fun getPreferredFocusedComponent(): JComponent? = null

    override fun isModified(): Boolean = false

    override fun removePropertyChangeListener(listener: PropertyChangeListener) {}

    override fun getCurrentLocation(): FileEditorLocation? = null

    override fun getBackgroundHighlighter(): BackgroundEditorHighlighter? = null

    override fun isValid(): Boolean = true

    override fun getFile(): VirtualFile? = myFile

    override fun dispose() {}

    override fun setState(state: FileEditorState) {}

    override fun addPropertyChangeListener(listener: PropertyChangeListener) {
    }
}
