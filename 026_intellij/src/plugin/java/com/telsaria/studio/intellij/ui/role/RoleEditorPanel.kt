/*
 * A panel contract for role editors. Implementers provide activate and deactivate, and they
 * inherit a commit path that writes an edited RoleModel back into the role's PSI class.
 * scheduleCommit defers doCommit to a later event-queue turn. doCommit first makes sure the file
 * can be written, then runs a write command that is tagged with commitGroup, which lets the
 * synchronization skip the PSI events caused by the commit.
 */
package com.telsaria.studio.intellij.ui.role

import com.telsaria.studio.backend.FailedCommitListener
import com.telsaria.studio.backend.role.Role
import com.telsaria.studio.backend.role.RoleModel
import com.telsaria.studio.backend.role.RolePsi
import com.telsaria.studio.backend.role.RoleWriter
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.telsaria.studio.host.HostDisposer
import com.intellij.openapi.vfs.ReadonlyStatusHandler
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.JBColor
import java.awt.Color
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JComponent

interface RoleEditorPanel : Disposable {
    val project: Project
    val commitGroup: String

    /**
     * The commit is deferred with invokeLater and skipped if the panel has been disposed by the
     * time it runs.
     */
    fun scheduleCommit(model: RoleModel,
                       rolePsi: RolePsi) {

        ApplicationManager.getApplication().invokeLater {
            if (HostDisposer.isDisposed(this)) return@invokeLater
            doCommit(rolePsi, model)
        }
    }

    /**
     * This may run off the UI thread, because the writable check is sent to the UI thread with
     * invokeAndWait and its result is passed back through the AtomicReference.
     */
    fun doCommit(rolePsi: RolePsi, model: RoleModel) {
        val virtualFile = ReadAction.compute<VirtualFile, Throwable> {
            rolePsi.psiClass.containingFile.virtualFile
        }
        if (virtualFile != null) {
            val affectedFiles = setOf(virtualFile)
            val statusRef = AtomicReference<ReadonlyStatusHandler.OperationStatus>()
            ApplicationManager.getApplication().invokeAndWait({
                val statusHandler = ReadonlyStatusHandler.getInstance(project)
                val status = statusHandler.ensureFilesWritable(affectedFiles)
                statusRef.set(status)
            }, ModalityState.defaultModalityState())

            // If any file stays read-only, listeners are told about the failure so they can reload
            // the model, and the commit is aborted with ProcessCanceledException.
            if (statusRef.get().hasReadonlyFiles()) {
                project.messageBus.syncPublisher(FailedCommitListener.TOPIC)
                        .onFailedCommit(commitGroup, affectedFiles)
                throw ProcessCanceledException()
            }
        }

        // If no RoleWriter exists for the class, the commit silently does nothing.
        RoleWriter.getInstance(rolePsi.psiClass)?.run {
            // Tagging the command with commitGroup lets CurrentCommand match this editor's group
            // id and suppress a reload of the change it just made.
            WriteCommandAction
                    .writeCommandAction(project)
                    .withName("Update Role")
                    .withGroupId(commitGroup)
                    .run<Throwable> {
                        // The model must actually be a Role, or the cast throws.
                        commitRoleToPsi(model as Role, rolePsi.psiClass)
                    }
        }
    }

    fun activate(rolePsi: RolePsi)

    fun deactivate()

    /**
     * The default getter assumes the implementing class is itself a JComponent.
     */
    val component: JComponent
        get() {
            return this as JComponent
        }

    val additionalFiles: List<VirtualFile>
        get() = emptyList()

    companion object {
        val denyColor = Color(0xd15e5e)

        // JBColor pairs a light-theme colour with a dark-theme one, while the deny and modify
        // colours stay the same in both themes.
        val viewColor = JBColor(Color(0x5e6bd1), Color(0x5d9afc))

        val modifyColor = Color(0x5ed17d)
    }
}
