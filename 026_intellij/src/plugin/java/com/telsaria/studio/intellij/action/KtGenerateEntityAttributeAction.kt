/*
 * Adds a "generate" action to Kotlin editors that adds an attribute to an entity class. The class
 * is checked and handed to GenerateEntityAttributeHandler through its Java light-class view, so
 * the Java-based entity metadata checks and the generation code can be reused for Kotlin.
 */
package com.telsaria.studio.intellij.action

import com.telsaria.studio.backend.su.AppStudioUtils
import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.intellij.action.insight.GenerateEntityAttributeHandler
import com.intellij.icons.AllIcons
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import org.jetbrains.kotlin.asJava.KotlinAsJavaSupport
import org.jetbrains.kotlin.idea.actions.generate.KotlinGenerateActionBase
import org.jetbrains.kotlin.psi.KtClassOrObject

class KtGenerateEntityAttributeAction : KotlinGenerateActionBase() {

    init {
        // The icon is set once on the template presentation, so every presentation copied from it
        // shares the field icon.
        templatePresentation.icon = AllIcons.Nodes.Field
    }

    override fun isValidForClass(targetClass: KtClassOrObject): Boolean {
        val project = targetClass.project
        val lightClass = KotlinAsJavaSupport.getInstance(project).getLightClass(targetClass)
        // The action is offered only when AppStudioUtils.b() is true, MetadataUtil treats the
        // light class as an entity, and the class file can be edited.
        return AppStudioUtils.b() && MetadataUtil.isEntity(lightClass) && targetClass.isWritable
    }

    override fun invoke(project: Project, editor: Editor, file: PsiFile) {
        val targetClass = getTargetClass(editor, file) ?: return
        val lightClass = KotlinAsJavaSupport.getInstance(targetClass.project).getLightClass(targetClass)
        GenerateEntityAttributeHandler.invoke(project, editor, lightClass, false)
    }
}
