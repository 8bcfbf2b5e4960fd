/*
 * Asks the writer's element factory for a newline PSI element, passing the count through
 * unchanged.
 */
package com.telsaria.studio.backend.ed

import com.intellij.psi.PsiElement

class NewLineCreator(private val writer: KtEntityWriter) : (Int) -> PsiElement {
    override fun invoke(count: Int): PsiElement = writer.elementFactory.createNewLine(count)
}
