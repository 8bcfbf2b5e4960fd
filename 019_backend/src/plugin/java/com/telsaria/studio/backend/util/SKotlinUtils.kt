/*
 * PSI extension helpers: the brace checks accept only leaf tokens of the matching Kotlin brace
 * type, so null or composite elements give false.
 */
package com.telsaria.studio.backend.util

import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafPsiElement
import org.jetbrains.annotations.Contract
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtCallExpression

@Contract("null -> false")
fun PsiElement?.isRBrace(): Boolean {
    return this is LeafPsiElement && this.elementType == KtTokens.RBRACE
}

@Contract(value = "null -> false")
fun PsiElement?.isLBrace(): Boolean {
    return this is LeafPsiElement && this.elementType == KtTokens.LBRACE
}

fun KtCallExpression.callName(): String {
    // Throws when the call has no callee expression.
    return calleeExpression!!.text
}
