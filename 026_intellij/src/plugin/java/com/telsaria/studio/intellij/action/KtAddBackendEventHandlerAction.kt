/*
 * Adds a "generate" action to Kotlin editors that creates backend event handlers in the class at
 * the caret. The action is offered only for managed-bean classes in projects where
 * PlatformVersion.platform_7_0_plus holds. When invoked, it converts the Kotlin class to its Java
 * light-class view and gives that view to BackendEventHandlerGenerator, which shows a wizard and
 * generates the code.
 */
package com.telsaria.studio.intellij.action

import com.telsaria.studio.backend.util.PlatformVersion
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.action.events.BackendEventHandlerGenerator
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiFile
import org.jetbrains.kotlin.asJava.KotlinAsJavaSupport
import org.jetbrains.kotlin.idea.actions.generate.KotlinGenerateActionBase
import org.jetbrains.kotlin.psi.KtClassOrObject

class KtAddBackendEventHandlerAction : KotlinGenerateActionBase() {

    override fun update(e: AnActionEvent) {
        super.update(e)
        // The event icon is reapplied on every update, after the base class has set visibility and
        // enablement.
        e.presentation.icon = CubaIcons.EVENT_ICON
    }

    override fun isValidForClass(targetClass: KtClassOrObject): Boolean {
        return FilesFilterUtil.isManagedBean(targetClass.containingFile) && PlatformVersion.platform_7_0_plus(targetClass.project)
    }

    /**
     * Because invoke runs outside a write action, the wizard can stay open while it waits for
     * input, and any PSI edits need a write action of their own.
     */
    override fun startInWriteAction(): Boolean = false

    override fun invoke(project: Project, editor: Editor, file: PsiFile) {
        val targetClass = getTargetClass(editor, file) ?: return
        // If the Kotlin class has no light-class view, the action quietly does nothing.
        val lightClass = KotlinAsJavaSupport.getInstance(project).getLightClass(targetClass)?: return
        BackendEventHandlerGenerator.getInstance(targetClass)!!.showWizardAndGenerate(editor, lightClass as PsiClass)
    }
}
