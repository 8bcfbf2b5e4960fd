/*
 * Offers a Kotlin editor action that lets the user pick injectable objects for a screen controller
 * or Spring bean, then generates annotated lateinit properties for them. prepareMembersInfo scans
 * the class, shows a chooser dialog and packs the choice into Info. generateMembers turns Info
 * into declarations and inserts them into the class. doGenerate reaches the same generation with a
 * ready selection and no dialog. When exactly one property is generated and the caret is inside a
 * function body, the property name is also typed at the caret.
 */
package com.telsaria.studio.intellij.action

import com.telsaria.studio.backend.kotlin.convertJavaTypeToKotlinTypeIfNeeded
import com.telsaria.studio.backend.kotlin.isOpen
import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.intellij.action.inject.InjectGenerator
import com.telsaria.studio.intellij.generator.ui.GenerateInjectsScanner
import com.telsaria.studio.intellij.generator.ui.InjectableObject
import com.telsaria.studio.intellij.spring.SpringUtils
import com.telsaria.studio.intellij.ui.InjectObjectChooser
import com.telsaria.studio.intellij.util.insertMembersAfter
import com.intellij.codeInsight.intention.HighPriorityAction
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.idea.actions.generate.KotlinGenerateMemberActionBase
import org.jetbrains.kotlin.idea.base.codeInsight.handlers.fixers.range
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UastUtils

class KtGenerateInjectsAction : KotlinGenerateMemberActionBase<KtGenerateInjectsAction.Info>(), InjectGenerator, HighPriorityAction {
    /**
     * Carries everything generateMembers needs: the target class, the chosen objects, the property
     * visibility and whether the name may be typed into the enclosing function body.
     */
    class Info(
        val targetClass: KtClassOrObject,
        val elements: List<InjectableObject>,
        val protected: Boolean,
        val addLocalVarIfNeeded: Boolean
    )

    /**
     * The navigation element is cast straight to KtClassOrObject, so a PsiClass whose navigation
     * element is not a Kotlin class throws ClassCastException here.
     */
    override fun doGenerate(project: Project, editor: Editor?, aClass: PsiClass, objects: List<InjectableObject>,useProtected: Boolean, addLocalVarIfNeeded: Boolean) {
        val psiEl = aClass.navigationElement;
        generateMembers(project, editor, Info(psiEl as KtClassOrObject, objects, useProtected, addLocalVarIfNeeded))
    }

    override fun update(e: AnActionEvent) {
        super.update(e)
        e.presentation.icon = AllIcons.ToolbarDecorator.Import
    }

    /**
     * Returns null, so nothing is generated, when no UClass contains the class, when the scanner
     * reports an error (shown in a dialog), when the dialog is cancelled or when the selection is
     * null.
     */
    override fun prepareMembersInfo(klass: KtClassOrObject, project: Project, editor: Editor?): KtGenerateInjectsAction.Info? {
        val uc = UastUtils.findContaining(klass, UClass::class.java) ?: return null
        val javaPsi = uc.javaPsi

        val initInfo = GenerateInjectsScanner.getInstance(project).getInitInfo(javaPsi)
        if (initInfo.errorMessage != null) {
            Messages.showMessageDialog(initInfo.errorMessage, "Insert Injects", null)
            return null
        }

        val dialog = InjectObjectChooser(initInfo.getFilteredObjects(javaPsi), project)
        dialog.show()

        if (!dialog.isOK) return null

        val selectedElements = dialog.selectedElements ?: return null
        // Protected is used only if the user asked for it and the class is open; for a final class
        // the properties stay private.
        return Info(klass, selectedElements, dialog.isProtectedSelected && klass.isOpen(), true)
    }

    override fun generateMembers(project: Project, editor: Editor?, info: Info): List<KtDeclaration> {
        val visibility = if (info.protected) "protected lateinit" else "private lateinit"
        val factory = KtPsiFactory(info.targetClass, false)
        val generated = info.elements.map {
            // If the variable name equals the path, a plain @javax.inject.Inject is used;
            // otherwise the path goes into @field:javax.inject.Named. For example, path "a.b" with
            // variable "b" gives @field:javax.inject.Named("a.b") private lateinit var b: followed
            // by the converted type.
            return@map factory.createDeclaration("""
                ${"@" + if (it.variableName == it.path) "javax.inject.Inject" else "field:javax.inject.Named(\"${it.path}\")"}
                $visibility var ${it.variableName}: ${it.className.convertJavaTypeToKotlinTypeIfNeeded(project)}
            """.trimIndent())
        }
        // Runs before the members are inserted, so the name lands at the current caret offset.
        // When it was typed, no editor is passed to the insertion and an empty list is returned.
        val insertVar = addVarToFunBodyIfNeeded(generated, editor, info)
        val generatedDeclarations = insertMembersAfter(
            if (insertVar) null else editor,
            info.targetClass,
            generated,
            findGenerationAnchor(editor, info.targetClass)
        )
        return if (!insertVar) generatedDeclarations  else emptyList()
    }

    private fun addVarToFunBodyIfNeeded(members: List<KtDeclaration>, editor: Editor?, info: Info): Boolean {
        if (!info.addLocalVarIfNeeded) return false
        // Only a single generated member with an open editor qualifies. A multi-object selection
        // never touches the function body.
        if (members.size == 1 && editor != null) {
            val funBody = getContainingFunBodyOrNull(info, editor) ?: return false
            insertInjectedElementVariable(info.targetClass.project, members[0].name!!,editor, funBody)
            return true
        }
        return false
    }

    private fun insertInjectedElementVariable(project: Project, varName: String, editor: Editor, funBody: KtExpression) {
        val offset = editor.caretModel.offset
        val document = editor.document

        val documentManager = PsiDocumentManager.getInstance(project)
        // The name is inserted only once document and PSI are in sync. The commit right after lets
        // findElementAt see the new text.
        documentManager.performForCommittedDocument(document) {
            document.insertString(offset, varName)
        }
        documentManager.commitDocument(document)

        // navigate to added element
        funBody.containingFile.findElementAt(offset)?.let { element ->
            val pointer = SmartPointerManager.createPointer(element)

            // A smart pointer is used because the member insertion that follows changes the PSI.
            // The caret is then moved to just past the typed name on a later event-dispatch turn.
            ApplicationManager.getApplication().invokeLater {
                pointer.element?.let {
                    editor.caretModel.moveToOffset(it.textOffset + varName.length)
                }
            }
        }
    }

    private fun getContainingFunBodyOrNull(info: Info, editor: Editor): KtExpression? {
        val element = info.targetClass.containingFile.findElementAt(editor.caretModel.offset) ?: return null
        val fun_ = PsiTreeUtil.getParentOfType(element, KtNamedFunction::class.java, false) ?: return null

        // The range starts one past the body start, so a caret right before the opening brace does
        // not count. For a body spanning 100..150, offsets 101 to 149 qualify.
        return fun_.bodyExpression?.takeIf { fun_.bodyExpression.let {
            TextRange(it!!.range.startOffset + 1, it.range.endOffset)
        }.contains(editor.caretModel.offset)
        }
    }

    /**
     * Offers the action only for classes recognised as screen controllers or annotated as Spring
     * beans.
     */
    override fun isValidForClass(targetClass: KtClassOrObject): Boolean {
        val uc = UastUtils.findContaining(targetClass, UClass::class.java) ?: return false
        val psiClass = uc.javaPsi
        return CubaWindows.isScreenController(psiClass) || SpringUtils.isAnnotatedAsBean(psiClass)
    }

    override fun getTargetClass(editor: Editor, file: PsiFile): KtClassOrObject? {
        return getTargetClassFixed(editor, file)
    }
}
