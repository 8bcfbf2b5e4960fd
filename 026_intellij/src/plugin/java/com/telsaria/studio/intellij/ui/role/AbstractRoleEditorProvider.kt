/*
 * Base provider for a role editor: it accepts a file only when premium editors are available and
 * the file passes the role check, and it places its tab after the default editor.
 */
package com.telsaria.studio.intellij.ui.role

import com.telsaria.studio.backend.util.EditorType
import com.telsaria.studio.intellij.editor.StudioEditorUtils
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class AbstractRoleEditorProvider : FileEditorProvider {
    abstract fun getEditorType(): EditorType

    /**
     * The premium check runs first, and && short-circuits, so the file's PSI is never examined
     * when premium editors are unavailable.
     */
    override fun accept(project: Project, virtualFile: VirtualFile): Boolean =
            StudioEditorUtils.isStudioPremiumEditorsAvailable(project) && virtualFile.isRole(project)

    override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.PLACE_AFTER_DEFAULT_EDITOR

    /**
     * Subclasses choose the type through getEditorType, and its id becomes this provider's editor
     * type id.
     */
    override fun getEditorTypeId(): String = getEditorType().getId()
}
