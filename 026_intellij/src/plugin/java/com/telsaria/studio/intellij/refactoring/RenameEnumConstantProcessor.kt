/*
 * Keeps message property keys in step when an enum constant is renamed. The processor accepts only
 * constants whose class the metadata helper treats as an enum, and opens the shared rename dialog.
 * Before the rename, it wraps each matching property in a fake element and adds it to the rename
 * map under the same new name. When the platform applies the renames, the wrapper's setName
 * rewrites the last segment of the key.
 */
package com.telsaria.studio.intellij.refactoring

import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.intellij.util.message.MessageUtils
import com.intellij.lang.properties.IProperty
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiEnumConstant
import com.intellij.psi.PsiVariable
import com.intellij.psi.impl.FakePsiElement
import com.intellij.refactoring.rename.RenameDialog
import com.intellij.refactoring.rename.RenamePsiElementProcessor

class RenameEnumConstantProcessor: RenamePsiElementProcessor(){
    override fun canProcessElement(element: PsiElement): Boolean {
        // Both checks are needed: a constant with no containing class gives null from the safe
        // call, and the elvis turns that into false.
        return element is PsiEnumConstant && element.containingClass?.let{ MetadataUtil.isEnum(it) } ?: false
    }

    override fun createRenameDialog(
        project: Project,
        element: PsiElement,
        nameSuggestionContext: PsiElement?,
        editor: Editor?
    ): RenameDialog = RenameUtils.createRenameDialog(project, element, nameSuggestionContext, editor)

    override fun prepareRenaming(element: PsiElement, newName: String, allRenames: MutableMap<PsiElement, String>) {
        // A constant without a name returns early and leaves the rename map unchanged.
        val enumValueName = (element as PsiVariable).name ?: return
        // Only keys ending in ".NAME" are kept, compared case-sensitively (ignoreCase is false);
        // for constant ACTIVE, "Status.ACTIVE" matches but "Status.INACTIVE" does not.
        MessageUtils.searchEnumProperties(getContainingClass(element), false, true).stream()
                .filter { it.name.endsWith(".$enumValueName", false) }
                .map { AttrPropertyFakeElement(it, enumValueName) }
                .forEach { allRenames[it] = newName }
    }

    /**
     * Walks up the parents to the nearest enclosing class and returns null if the walk reaches the
     * tree root first; for an enum constant this is its enum class.
     */
    private fun getContainingClass(element: PsiElement): PsiClass?{
        var el: PsiElement? = element
        while (el != null){
            val parent = el.parent
            if (parent is PsiClass){
                return parent
            }
            el = parent
        }
        return null
    }

    /**
     * Stands in for a property so the rename machinery renames it together with the constant;
     * oldAttributeName holds the constant's name from before the rename.
     */
    private class AttrPropertyFakeElement(val property: IProperty, val oldAttributeName: String) : FakePsiElement(){
        /**
         * Returning the property's PSI element as parent places this fake element inside the
         * properties file's tree.
         */
        override fun getParent(): PsiElement? = property.psiElement

        override fun setName(name: String): PsiElement {
            val prevName = ".${oldAttributeName}"
            val newName = ".$name"

            // Only the trailing ".old" segment of the key is replaced; e.g. "Status.ACTIVE" renamed to
            // INACTIVE becomes "Status.INACTIVE".
            return property.setName(property.name.removeSuffix(prevName) + newName)
        }
    }
}
