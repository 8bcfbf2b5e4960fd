/*
 * Marks the Kotlin function around a flagged element as open, and its enclosing class or object as
 * well.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFunction

class KtChangeMethodToOpenFix : ChangeMethodToOpen {
    override fun applyFix(problemElement: PsiElement) {
        PsiTreeUtil.getParentOfType(problemElement, KtFunction::class.java)?.addModifier(KtTokens.OPEN_KEYWORD)
        // An open member of a final class still cannot be overridden, so the class is opened too;
        // a null lookup just skips that step.
        PsiTreeUtil.getParentOfType(problemElement, KtClassOrObject::class.java)?.addModifier(KtTokens.OPEN_KEYWORD)
    }
}
