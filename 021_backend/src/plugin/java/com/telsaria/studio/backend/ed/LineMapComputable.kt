/*
 * Computes a map with keys 1 and 2; each value is the element that the writer's factory creates by
 * calling createNewLine with that key.
 */
package com.telsaria.studio.backend.ed

import com.intellij.openapi.util.ThrowableComputable
import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.utils.keysToMap

class LineMapComputable<E: Throwable>(private val writer: KtEntityWriter): ThrowableComputable<Map<Int, PsiElement>, E> {
    override fun compute(): Map<Int, PsiElement> =
            (1..2).keysToMap(fun(it: Int): PsiElement {
                return writer.elementFactory.createNewLine(it)
            })
}
