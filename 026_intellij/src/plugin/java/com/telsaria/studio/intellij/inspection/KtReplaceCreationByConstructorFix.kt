/*
 * Provides a Kotlin quick fix that swaps a flagged constructor call for
 * factoryField.create(Type::class.java). applyFix first opens the containing file in an editor,
 * because the editor is used to find where a new property is inserted. Inside one write action it
 * ensures an @Inject lateinit property of the factory type exists and gets the component text from
 * the overridable getComponentToCreate. It then replaces the expression and shortens its
 * references.
 */
package com.telsaria.studio.intellij.inspection

import com.telsaria.studio.backend.kotlin.getFqn
import com.telsaria.studio.intellij.action.findGenerationAnchor
import org.jetbrains.kotlin.idea.core.insertMembersAfter
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.idea.caches.resolve.resolveToCall
import org.jetbrains.kotlin.idea.core.ShortenReferences
import org.jetbrains.kotlin.idea.refactoring.changeSignature.renderTypeWithSubstitution
import org.jetbrains.kotlin.idea.util.IdeDescriptorRenderers
import org.jetbrains.kotlin.nj2k.postProcessing.type
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.psiUtil.containingClass
import org.jetbrains.kotlin.types.TypeSubstitutor

open class KtReplaceCreationByConstructorFix(
    private val factoryClassFqn: String,
    private val factoryFieldName: String,
    private val familyName: String
) : LocalQuickFix {
    override fun getFamilyName() = familyName

    private fun injectFactoryIfNotExist(editor: Editor, factory: KtPsiFactory, ktClass: KtClass): String {
        val allProps = ktClass.getProperties()

        // A property matches when one of its annotations resolves to javax.inject.Inject and its
        // type renders to exactly factoryClassFqn. That property's name is then reused.
        val foundFactoryProp = allProps.find { prop ->
            val isInjected = prop.annotationEntries.any { it.getFqn() == "javax.inject.Inject" }
            isInjected && IdeDescriptorRenderers.SOURCE_CODE_TYPES.renderType(type(prop)!!) == factoryClassFqn
        }
        foundFactoryProp?.name?.apply { return this }

        // The annotation and type are written fully qualified so that the declaration text parses
        // on its own, without relying on imports.
        val factoryFieldStr = """
                @javax.inject.Inject
                private lateinit var $factoryFieldName: $factoryClassFqn
            """.trimIndent()

        val decl = factory.createDeclaration<KtProperty>(factoryFieldStr)
        // The new property is placed at the anchor that findGenerationAnchor derives from the
        // editor, and the configured default name is returned.
        insertMembersAfter(editor, ktClass, listOf(decl), findGenerationAnchor(editor, ktClass))
        return factoryFieldName
    }

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        // The flagged element is assumed to lie inside a Kotlin class, and the PSI factory is
        // built from that class.
        val kc = (descriptor.psiElement as KtElement).containingClass()!!
        val factory = KtPsiFactory(kc, false)
        // Opening an editor needs the file's virtual file; without one the fix does nothing.
        val editor = getEditor(project, kc) ?: return
        // Property insertion and expression replacement run inside a single write action.
        ApplicationManager.getApplication().runWriteAction {
            val factoryFieldName = injectFactoryIfNotExist(editor, factory, kc)

            val componentToCreate = getComponentToCreate(descriptor.psiElement, project)
                ?: return@runWriteAction
            // For example, with uiComponents and a component rendered as com.example.Button, this
            // produces uiComponents.create(com.example.Button::class.java).
            val componentCreationExpression = factory.createExpression("$factoryFieldName.create($componentToCreate::class.java)")
            val resFile = descriptor.psiElement.replace(componentCreationExpression)
            ShortenReferences.DEFAULT.process(resFile as KtElement)
        }

    }

    private fun getEditor(project: Project, ktClass: KtClass): Editor? {
        val fileEditorManager = FileEditorManager.getInstance(project)
        val editor =
            fileEditorManager.openTextEditor(OpenFileDescriptor(project, ktClass.containingFile.virtualFile ?: return null), true)
        return editor
    }

    /**
     * By default the resolved call's return type is rendered as text with an empty substitutor.
     * The result is null when the call cannot be resolved.
     */
    protected open fun getComponentToCreate(psiElement: PsiElement, project: Project) =
        (psiElement as KtElement).resolveToCall()?.resultingDescriptor?.returnType?.unwrap()?.let {
            renderTypeWithSubstitution(it, TypeSubstitutor.EMPTY, "", true)
        }
}
