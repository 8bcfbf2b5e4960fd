/*
 * Intention for adding an attribute to an entity, with caption and icon from AddAttributeAction.
 */
package com.telsaria.studio.intellij.intention.notifypanel.entity

import com.telsaria.studio.backend.ed.EntityWriter
import com.telsaria.studio.intellij.ui.entity.EntityEditorNotificationProvider.AddAttributeAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

import javax.swing.Icon

class AddAttributeIntention : EntityEditorNotificationIntention() {
    override fun getFamilyName(): String = AddAttributeAction.CAPTION

    override fun getIcon(flags: Int): Icon {
        return AddAttributeAction.ICON
    }

    override fun checkIsAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
        // Offered only when EntityWriter returns an instance for the file; the parent check runs
        // only after that succeeds, since && short-circuits.
        return  EntityWriter.getInstance(file) != null &&
                        super.checkIsAvailable(project, editor, file)
    }
}
