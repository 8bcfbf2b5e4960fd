/*
 * Null-tolerant checks for whether a PSI element is a Kotlin left or right brace leaf token; null
 * returns false, as the contracts declare.
 */
package com.telsaria.studio.backend.util

import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafPsiElement
import org.jetbrains.annotations.Contract
import org.jetbrains.kotlin.lexer.KtTokens

@Contract("null -> false")
fun PsiElement?.isRBrace(): Boolean = this is LeafPsiElement && this.elementType == KtTokens.RBRACE

@Contract("null -> false")
fun PsiElement?.isLBrace(): Boolean = this is LeafPsiElement && this.elementType == KtTokens.LBRACE
