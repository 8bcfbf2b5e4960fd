/*
 * Extension helpers for UAST and PSI: finding methods by name along a class hierarchy, reading a
 * string annotation attribute, and spotting a Kotlin closing-brace token.
 */
@file:JvmName("SUastUtils")

package com.telsaria.studio.intellij.util

import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafPsiElement
import org.jetbrains.annotations.Contract
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.uast.UAnnotation
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.UastUtils

/**
 * Matches from this class come first, then those of each superclass in turn, recursing through
 * superClass; with checkBases false only this class is searched.
 */
@JvmOverloads
fun UClass.findUMethodsByName(methodName: String, checkBases: Boolean = true): List<UMethod> =
        sequence {
            methods.forEach {
                if (it.name == methodName) {
                    yield(it)
                }
            }
            if (checkBases) {
                superClass?.let {
                    yieldAll(it.findUMethodsByName(methodName, checkBases))
                }
            }
        }.toList()

fun UAnnotation.getStringAttributeFromUAnnotation(attrName: String) =
        findAttributeValue(attrName)?.let { expr ->
            UastUtils.evaluateString(expr)
        }

@Contract("null -> false")
fun PsiElement?.isRBrace() = this is LeafPsiElement && this.elementType == KtTokens.RBRACE
