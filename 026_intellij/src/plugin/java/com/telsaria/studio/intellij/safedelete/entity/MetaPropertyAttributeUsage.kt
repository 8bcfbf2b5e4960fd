/*
 * Deletes a reference together with the whitespace around it and at most one adjacent comma, so
 * the remaining comma-separated list stays valid.
 */
package com.telsaria.studio.intellij.safedelete.entity

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace
import com.intellij.refactoring.safeDelete.usageInfo.SafeDeleteReferenceSimpleDeleteUsageInfo
import kotlin.jvm.internal.Ref

class MetaPropertyAttributeUsage constructor(
        element: PsiElement?,
        referencedElement: PsiElement?
) : SafeDeleteReferenceSimpleDeleteUsageInfo(element, referencedElement, true) {

    override fun deleteElement() {
        val element = element ?: return

        // Returns true only when it deleted the sibling, which keeps the calling loop going.
        fun maybeDeleteSibling(ref: Ref.BooleanRef, element: PsiElement?): Boolean {
            if (element == null) return false
            if (element is PsiWhiteSpace) {
                element.delete()
                return true
            } else if (!ref.element && element.text == ",") {
                ref.element = true
                element.delete()
                return true
            } else return false
        }

        //delete all whitespaces and comma(only once, to keep valid syntax)
        val commaRemoved = Ref.BooleanRef()

        // After each deletion the sibling is read again from the element, since the old sibling is
        // gone. For "a, b, c", deleting b removes " " and "," before it; the next "," is kept
        // because the flag is set, leaving "a, c".
        var current = element.prevSibling
        while (maybeDeleteSibling(commaRemoved, current)) {
            current = element.prevSibling
        }

        // For a first entry such as "b, c", the previous sibling is null, so the comma and space
        // after b are removed instead, leaving "c".
        current = element.nextSibling
        while (maybeDeleteSibling(commaRemoved, current)) {
            current = element.nextSibling
        }

        element.delete()
    }
}
