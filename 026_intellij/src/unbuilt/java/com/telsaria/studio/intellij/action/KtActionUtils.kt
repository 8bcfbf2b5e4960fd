/*
 * Helpers shared by the Kotlin code-generation actions: they find the class at the caret, choose
 * where new members go in the class body, and reformat afterwards. moveToBestGenerationPosition
 * moves the caret and returns a GenerationSurrounding of smart pointers, so the anchors stay valid
 * while code is inserted. reformatCode then reformats using that GenerationSurrounding.
 */
package com.telsaria.studio.intellij.action

import com.telsaria.studio.backend.util.isLBrace
import com.telsaria.studio.backend.util.isRBrace
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.getOrCreateBody
import org.jetbrains.kotlin.psi.psiUtil.endOffset
import org.jetbrains.kotlin.psi.psiUtil.getOutermostParentContainedIn
import org.jetbrains.kotlin.psi.psiUtil.getPrevSiblingIgnoringWhitespace
import org.jetbrains.kotlin.psi.psiUtil.startOffset

internal fun getTargetClassFixed(editor: Editor, file: PsiFile): KtClassOrObject? {
    val offset = editor.caretModel.offset

    // When the caret is past the last element, the search starts from the file's last child.
    val elementAt = file.findElementAt(offset) ?: file.lastChild

    // Each sequence starts with the element itself, so a caret inside a class returns that class.
    // Otherwise the first class found among later siblings wins, and earlier siblings are tried
    // only when no later sibling lies in a class. When nothing is found, the result is null.
    return generateSequence(elementAt, PsiElement::getNextSibling)
            .mapNotNull { PsiTreeUtil.getParentOfType(it, KtClassOrObject::class.java, false) }
            .firstOrNull()
            ?: generateSequence(elementAt, PsiElement::getPrevSibling)
                    .mapNotNull { PsiTreeUtil.getParentOfType(it, KtClassOrObject::class.java, false) }
                    .firstOrNull()
}

internal fun moveToBestGenerationPosition(
        targetClass: KtClassOrObject,
        project: Project,
        editor: Editor,
        asLastMember: Boolean): GenerationSurrounding {
    val body = targetClass.getOrCreateBody()

    // The document is synchronised with the PSI here, since getOrCreateBody may have just changed
    // it, and this must happen before offsets are read or the caret moves.
    PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editor.document)

    // Slots run from the left brace, through each member in text order (nested elements mapped to
    // their top-level body child), to the right brace. Example: { at 10, fun a at 20, fun b at 50,
    // } at 80.
    val positions = listOf(body.lBrace!!) + targetClass.declarations
            .map { it.getOutermostParentContainedIn(body) ?: it }.sortedBy { it.textOffset } + listOf(body.rBrace!!)

    val offset = editor.caretModel.offset
    val afterAnchor: PsiElement
    val beforeAnchor: PsiElement


    // The code inserts between members only when members exist and the caret lies before the
    // closing brace. Example: with the caret at 40, the last slot starting before it is fun a, so
    // code goes between fun a and fun b.
    if (!asLastMember && positions.size != 2 && positions.last().startOffset > offset) {
        val firstAfter = positions.indexOfLast { it.startOffset < offset }
                .let { if (it == -1) 0 else it }

        if (firstAfter == positions.lastIndex) {
            beforeAnchor = positions[firstAfter - 1]
            afterAnchor = positions[firstAfter]
        } else {
            beforeAnchor = positions[firstAfter]
            afterAnchor = positions[firstAfter + 1]
        }
    } else {
        // By default the code goes after the last member, or just after the left brace when the
        // body is empty.
        afterAnchor = positions.last()
        beforeAnchor = positions[positions.lastIndex - 1]
    }

    editor.caretModel.moveToOffset(beforeAnchor.endOffset)
    // The field names are crossed: "after" points to the earlier anchor, and "before" points to
    // the later one.
    val after = SmartPointerManager.createPointer(beforeAnchor)
    val before = SmartPointerManager.createPointer(afterAnchor)
    return GenerationSurrounding(after, before)
}

internal fun reformatCode(generationSurrounding: GenerationSurrounding) {
    val before = generationSurrounding.before.element
    val after = generationSurrounding.after.element
    // Nothing is reformatted when either pointer no longer resolves to an element.
    if(before != null && after != null) {
        val project = before.project
        WriteCommandAction.writeCommandAction(project).withName("Reformat code").run<RuntimeException> {
            val codeStyleManager = CodeStyleManager.getInstance(project)
            codeStyleManager.reformatText(before.containingFile, before.endOffset, after.startOffset + 1)
        }
    }
}

internal fun findGenerationAnchor(editor: Editor?, targetClass: KtClassOrObject): PsiElement? {
    editor ?: return null
    val body = targetClass.body ?: return null
    val offset = editor.caretModel.offset

    // The anchor is the caret's ancestor that is a direct child of the body. Braces, functions and
    // properties are used as they are; any other node is replaced by the nearest non-whitespace
    // sibling before it.
    val anchor = PsiTreeUtil.findFirstParent(body.containingFile.findElementAt(offset)) { it.parent == body }?.let {
        when {
            it.isLBrace() -> it
            it is KtFunction || it is KtProperty -> it
            else -> it.getPrevSiblingIgnoringWhitespace()
        }
    }

    // A function anchor is moved back to the nearest earlier property. The search stops at the
    // left brace, and if no property is found the left brace is returned.
    if (anchor is KtFunction) {
        val prevProperty = generateSequence(anchor, { if(it.isLBrace()) null else it.getPrevSiblingIgnoringWhitespace() })
                .firstOrNull({ it is KtProperty })
        return prevProperty ?: body.lBrace
    } else if(anchor.isRBrace()) {
        return anchor!!.prevSibling
    }

    return anchor
}
