/*
 * Adds injected properties to a Kotlin class that is a screen controller or a Spring bean.
 * prepareMembersInfo gets the injectable objects from GenerateInjectsScanner, lets the user pick
 * some in InjectObjectChooser and packs the choice into Info. generateMembers turns each chosen
 * object into an annotated lateinit var and inserts them near the caret. When exactly one object
 * is injected while the caret is inside a function body, its name is also typed at the caret.
 * doGenerate skips the scan and dialog and takes the objects directly through InjectGenerator.
 */
package com.telsaria.studio.intellij.action

import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.backend.kotlin.convertJavaTypeToKotlinTypeIfNeeded
import com.telsaria.studio.intellij.action.inject.InjectGenerator
import com.telsaria.studio.intellij.generator.ui.GenerateInjectsScanner
import com.telsaria.studio.intellij.generator.ui.InjectableObject
import com.telsaria.studio.intellij.spring.SpringUtils
import com.telsaria.studio.intellij.ui.InjectObjectChooser
import com.telsaria.studio.intellij.util.isRBrace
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
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.idea.actions.generate.KotlinGenerateMemberActionBase
import org.jetbrains.kotlin.idea.core.insertMembersAfter
import org.jetbrains.kotlin.idea.editor.fixers.getRange
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UastUtils

class KtGenerateInjectsAction: KotlinGenerateMemberActionBase<KtGenerateInjectsAction.Info>(),
        InjectGenerator,
        HighPriorityAction {
    /**
     * Holds the target class, the chosen objects and whether the properties are protected rather
     * than private; addLocalVar stays true unless doGenerate sets it from its caller.
     */
    class Info(
            val targetClass: KtClassOrObject,
            val elements: List<InjectableObject>,
            val `protected`: Boolean
    ) {
        var addLocalVar: Boolean = true
    }

    override fun doGenerate(project: Project, editor: Editor?, aClass: PsiClass, objects: List<InjectableObject>,
                            useProtected: Boolean, addLocalVarIfNeeded: Boolean) {
        // The PsiClass must come from Kotlin source, because its navigation element is cast to
        // KtClassOrObject.
        generateMembers(project, editor, Info(aClass.navigationElement as KtClassOrObject, objects, useProtected)
                .also { it.addLocalVar = addLocalVarIfNeeded })
    }

    override fun update(e: AnActionEvent) {
        super.update(e)
        e.presentation.icon = AllIcons.ToolbarDecorator.Import
    }

    override fun prepareMembersInfo(klass: KtClassOrObject, project: Project, editor: Editor?): Info? {
        // The scanner works on the Java PSI view, so the Kotlin class is reached through UAST; if
        // no containing UClass is found, the method returns null.
        val psiClass = UastUtils.findContaining(klass, UClass::class.java)?.javaPsi
        if (psiClass != null) {
            val generator = GenerateInjectsScanner.getInstance(project)
            val info = generator.getInitInfo(psiClass)
            // A scanner error is shown to the user and aborts the action with no Info.
            if (info.errorMessage != null) {
                Messages.showMessageDialog(info.errorMessage, "Insert Injects", null)
                return null
            }
            val filteredObjects = info.getFilteredObjects(psiClass)
            val dialog = InjectObjectChooser(filteredObjects, project)
            dialog.show()
            // A cancelled dialog or a null selection falls through to return null.
            if (dialog.isOK) {
                val selected = dialog.selectedElements
                if (selected != null) {
                    return Info(klass, selected, dialog.isProtectedSelected)
                }
            }
        }
        return null
    }

    override fun generateMembers(project: Project, editor: Editor?, info: Info): List<KtDeclaration> {
        val modifier = if (info.protected) "protected lateinit" else "private lateinit"
        val psiFactory = KtPsiFactory(info.targetClass)
        val properties = info.elements.map {
            val typeName = it.className.convertJavaTypeToKotlinTypeIfNeeded(project)
            // An object whose variable name equals its path gets a plain @Inject; otherwise @Named
            // carries the path. For example, variable "button" with path "button" gets @Inject,
            // but path "panel.button" gives @Named("panel.button").
            val annotation = if(it.variableName == it.path) {
                "@javax.inject.Inject"
            } else {
                "@javax.inject.Named(\"${it.path}\")"
            }
            // The annotations are fully qualified, so the new declaration needs no added import.
            psiFactory.createDeclaration<KtDeclaration>(
                    """
                ${annotation}
                $modifier var ${it.variableName}: $typeName
            """.trimIndent())
        }

        // This runs before the members are inserted, so the caret offset it reads still points
        // into the original function body.
        addVarToFunBodyIfNeeded(properties, editor, info)
        return insertMembersAfter(editor, info.targetClass, properties, findAnchor(editor, info.targetClass))
    }

    // When a single member is injected from inside a function body, its name is also typed at the caret
    private fun addVarToFunBodyIfNeeded(members: List<KtDeclaration>, editor: Editor?, info: Info) {
        if (members.size == 1 && info.addLocalVar) {
            if (editor != null) {
                val funBody = getContainingFunBodyOrNull(info, editor) ?: return
                insertInjectedElementVariable(info.targetClass.project, members[0].name!!, editor, funBody)
            }
        }
    }

    private fun insertInjectedElementVariable(project: Project, varName: String, editor: Editor, funBody: KtExpression) {
        val offset = editor.caretModel.offset
        val document = editor.document
        val docManager = PsiDocumentManager.getInstance(project)
        // The name is inserted at the caret with no surrounding text, so an offset of 120 puts the
        // name's first character at 120.
        docManager.performForCommittedDocument(document, Runnable {
            document.replaceString(offset, offset, varName)
        })

        // The PSI must match the edited text before findElementAt looks up the new name at the
        // same offset.
        docManager.commitDocument(document)
        val elementInCaret = funBody.containingFile.findElementAt(offset) ?: return
        // A smart pointer keeps following the element after the class members are inserted, so the
        // caret can be placed at the end of the typed name later.
        val smartPointer = SmartPointerManager.createPointer(elementInCaret)

        ApplicationManager.getApplication().invokeLater {
            val element = smartPointer.element
            if (element != null) {
                editor.caretModel.moveToOffset(element.textOffset + varName.length)
            }
        }
    }

    private fun getContainingFunBodyOrNull(info: Info, editor: Editor): KtExpression? {
        val klassFile = info.targetClass.containingFile
        val elementInCaret = klassFile.findElementAt(editor.caretModel.offset)
        return elementInCaret?.let {
            val function = PsiTreeUtil.getParentOfType(elementInCaret, KtNamedFunction::class.java, false)
            function?.bodyExpression?.let {
                // The range starts one character after the body's start, so a caret just before
                // the opening brace does not count as inside the body.
                val bodyRange = TextRange(it.getRange().startOffset + 1, it.getRange().endOffset)
                if(bodyRange.contains(editor.caretModel.offset))
                    it
                else null
            }
        }
    }

    /**
     * Walks up from the caret to the direct child of the class body. For a function or the closing
     * brace, its previous sibling is returned, so the members go before it. Any other child is the
     * anchor itself. Without an editor or a class body there is no anchor.
     */
    private fun findAnchor(editor: Editor?, targetClass: KtClassOrObject): PsiElement? {
        if (editor == null) return null
        val body = targetClass.body ?: return null
        val offset = editor.caretModel.offset
        val elementInCaret = body.containingFile.findElementAt(offset)
        val anchor = PsiTreeUtil.findFirstParent(elementInCaret) { it.parent == body } ?: return null
        if (anchor is KtFunction) {
            return anchor.prevSibling
        } else if (anchor.isRBrace()) {
            return anchor.prevSibling
        }
        return anchor
    }

    override fun isValidForClass(targetClass: KtClassOrObject): Boolean {
        val psiClass = UastUtils.findContaining(targetClass, UClass::class.java)?.javaPsi
        if (psiClass != null) {
            // The action is offered only for screen controllers or classes annotated as Spring
            // beans.
            return CubaWindows.isScreenController(psiClass) || SpringUtils.isAnnotatedAsBean(psiClass)
        }
        return false
    }

    override fun getTargetClass(editor: Editor, file: PsiFile): KtClassOrObject? {
        return getTargetClassFixed(editor, file)
    }
}
