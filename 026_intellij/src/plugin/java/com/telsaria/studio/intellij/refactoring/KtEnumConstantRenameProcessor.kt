/*
 * Renames Kotlin enum entries through RenameEnumConstantProcessor by mapping each entry to the
 * field of the same name in the class that getContainingClass returns for the entry's parent.
 */
package com.telsaria.studio.intellij.refactoring

import com.telsaria.studio.intellij.util.getContainingClass
import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtEnumEntry

class KtEnumConstantRenameProcessor : KotlinRenameDelegateProcessor(RenameEnumConstantProcessor()) {
    override fun getLightElement(element: KtElement): PsiElement? {
        val enumEntry = element as? KtEnumEntry ?: return null
        val name = enumEntry.name ?: return null
        // A missing name, parent or class yields null, so the entry is not processed.
        val containingClass = enumEntry.parent?.let { it.getContainingClass() } ?: return null
        return containingClass.fields.find { it.name == name }
    }
}
