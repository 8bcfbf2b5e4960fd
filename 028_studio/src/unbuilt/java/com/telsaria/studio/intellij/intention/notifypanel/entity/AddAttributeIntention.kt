/*
 * Offers the entity panel's add-attribute action as an intention, reusing its caption and icon.
 */
package com.telsaria.studio.intellij.intention.notifypanel.entity

import com.telsaria.studio.intellij.ui.entity.EntityEditorNotificationProvider.AddAttributeAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Iconable.IconFlags
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiJavaFile
import javax.swing.Icon

class AddAttributeIntention : EntityEditorNotificationIntention() {

    override fun getFamilyName(): String = AddAttributeAction.CAPTION

    override fun getIcon(@IconFlags flags: Int): Icon = AddAttributeAction.ICON

    /**
     * The Java check comes before the entity checks. The is-check also rejects a null file, so
     * other file types never get this intention.
     */
    override fun checkIsAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
        return file is PsiJavaFile && super.checkIsAvailable(project, editor, file)
    }
}
