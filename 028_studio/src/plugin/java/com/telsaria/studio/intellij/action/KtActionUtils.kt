/*
 * Helpers for generating members inside a Kotlin class or object. They find the target class near
 * the caret, pick an insertion slot between direct children of its body, and move the caret there.
 * moveToBestGenerationPosition returns the slot's neighbours as smart pointers, which reformatCode
 * later resolves to reformat the text between them. findGenerationAnchor separately picks a body
 * child to insert after.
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

/**
 * Starts from the leaf at the caret, or the file's last child. It scans following siblings, then
 * preceding ones, for the first element that is, or sits inside, a class or object. It returns
 * null if neither direction finds one.
 */
fun getTargetClassFixed(editor: Editor, file: PsiFile): KtClassOrObject? {
    val element = file.findElementAt(editor.caretModel.offset) ?: file.lastChild

    val nextClass = generateSequence(element, PsiElement::getNextSibling)
            .mapNotNull { PsiTreeUtil.getParentOfType(it, KtClassOrObject::class.java, false) }
            .firstOrNull()

    return nextClass ?: generateSequence(element, PsiElement::getPrevSibling)
            .mapNotNull { PsiTreeUtil.getParentOfType(it, KtClassOrObject::class.java, false) }
            .firstOrNull()
}

fun moveToBestGenerationPosition(
        targetClass: KtClassOrObject,
        project: Project,
        editor: Editor,
        asLastMember: Boolean
): GenerationSurrounding {
    // getOrCreateBody may change the PSI, so the document is synced before offsets are read or the
    // caret is moved.
    val targetContainer = targetClass.getOrCreateBody()
    PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editor.document)

    val lBraceElement = targetContainer.lBrace!!
    // Each declaration is lifted to its outermost ancestor inside the body, so every anchor is a
    // direct child of the body.
    val bodyAnchors = targetClass.declarations.mapTo(mutableListOf<PsiElement>()) {
        targetContainer?.let { c -> it.getOutermostParentContainedIn(c) } ?: it
    }
    val anchors = (listOf(lBraceElement) + bodyAnchors.sortedBy { it.textOffset })
    val rBraceElement = targetContainer.rBrace!!
    val allAnchors = anchors + listOf(rBraceElement)

    var elementBeforePosition: PsiElement
    var elementAfterPosition: PsiElement
    val caretOffset = editor.caretModel.offset
    // A body with no declarations has exactly two anchors, the braces. A caret at or past the
    // closing brace, or asLastMember, sends insertion to just before the closing brace.
    if (!asLastMember && allAnchors.size != 2 && allAnchors.last().startOffset > caretOffset) {
        // last anchor that starts before the caret
        val expectedIndex = allAnchors.indexOfLast { it.startOffset < caretOffset }
        val index = if (expectedIndex < 0) 0 else expectedIndex
        if (index == allAnchors.lastIndex) {
            elementBeforePosition = allAnchors[index - 1]
            elementAfterPosition = allAnchors[index]
        } else {
            elementBeforePosition = allAnchors[index]
            elementAfterPosition = allAnchors[index + 1]
        }
    } else {
        elementBeforePosition = allAnchors[allAnchors.lastIndex - 1]
        elementAfterPosition = allAnchors.last()
    }

    // Generated code is inserted at the caret, so placing it at the end of the preceding anchor
    // puts it inside the chosen slot.
    editor.caretModel.moveToOffset(elementBeforePosition.endOffset)

    return GenerationSurrounding(
            SmartPointerManager.createPointer(elementBeforePosition),
            SmartPointerManager.createPointer(elementAfterPosition)
    )
}

/**
 * Does nothing if either pointer no longer resolves. Otherwise it reformats from before's end to
 * one character past after's start. This runs inside a write command, as PSI changes require.
 */
fun reformatCode(generationSurrounding: GenerationSurrounding) {
    val before = generationSurrounding.before.element
    val after = generationSurrounding.after.element
    if (before == null || after == null) {
        return
    } else {
        val project = before.project
        WriteCommandAction.writeCommandAction(project).withName("Reformat code").run<RuntimeException> {
            val codeStyle = CodeStyleManager.getInstance(project)
            codeStyle.reformatText(before.containingFile, before.endOffset, after.startOffset + 1)
        }
    }
}

/**
 * Returns null when there is no editor or the class has no body.
 */
internal fun findGenerationAnchor(editor: Editor?, targetClass: KtClassOrObject): PsiElement? {
    editor ?: return null
    val body = targetClass.body ?: return null
    val offset = editor.caretModel.offset

    // Climbs from the caret leaf to the body's direct child. A brace, function or property is kept
    // as is. Any other child, such as whitespace, is replaced by its previous non-whitespace
    // sibling.
    val anchor = PsiTreeUtil.findFirstParent(body.containingFile.findElementAt(offset)) { it.parent == body }?.let {
        when {
            it.isLBrace() -> it
            it is KtFunction || it is KtProperty -> it
            else -> it.getPrevSiblingIgnoringWhitespace()
        }
    }

    // For a function, it walks backwards to the nearest preceding property and stops at the
    // opening brace. It falls back to the opening brace if no property is found.
    if (anchor is KtFunction) {
        val prevProperty = generateSequence<PsiElement>(anchor, { if(it.isLBrace()) null else it.getPrevSiblingIgnoringWhitespace() })
                .firstOrNull({ it is KtProperty })
        return prevProperty ?: body.lBrace
    } else if(anchor.isRBrace()) {
        return anchor!!.prevSibling
    }

    return anchor
}
