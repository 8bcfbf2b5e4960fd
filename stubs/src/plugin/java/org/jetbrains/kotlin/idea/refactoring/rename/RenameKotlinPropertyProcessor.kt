// Stand-in for the Kotlin IDE plug-in's RenameKotlinPropertyProcessor (org.jetbrains.kotlin.idea.refactoring.rename,
// not in kotlin-compiler): renames a Kotlin property (or a constructor val/var parameter). Its references
// come from ReferencesSearch; renaming points each of them at the new name and then renames the property.
package org.jetbrains.kotlin.idea.refactoring.rename

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Pass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.PsiReference
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.refactoring.listeners.RefactoringElementListener
import com.intellij.usageView.UsageInfo
import org.jetbrains.kotlin.asJava.elements.KtLightElement
import org.jetbrains.kotlin.psi.KtParameter
import org.jetbrains.kotlin.psi.KtProperty

/**
 * Maps a light element to its Kotlin property, then renames the references before the declaration.
 * prepareRenaming and findCollisions are empty here, unlike the plug-in's processor, which adds
 * overriding declarations to the rename and reports name clashes.
 */
class RenameKotlinPropertyProcessor {

    private fun property(element: PsiElement): PsiNamedElement? {
        val e = (element as? KtLightElement<*, *>)?.kotlinOrigin ?: element
        return when {
            e is KtProperty -> e
            e is KtParameter && e.hasValOrVar() -> e
            else -> null
        }
    }

    fun canProcessElement(element: PsiElement): Boolean = property(element) != null

    fun prepareRenaming(element: PsiElement, newName: String, allRenames: MutableMap<PsiElement, String>) {
    }

    fun findCollisions(element: PsiElement, newName: String, allRenames: Map<out PsiElement, String>, result: MutableList<UsageInfo>) {
    }

    fun findReferences(element: PsiElement): MutableCollection<PsiReference> =
            ReferencesSearch.search(property(element) ?: element).findAll().toMutableList()

    fun renameElement(element: PsiElement, newName: String, usages: Array<out UsageInfo>, listener: RefactoringElementListener?) {
        for (usage in usages) {
            usage.reference?.takeIf { it.element.isValid }?.handleElementRename(newName)
        }
        val target = property(element) ?: element as? PsiNamedElement ?: return
        target.setName(newName)
        listener?.elementRenamed(target)
    }

    fun substituteElementToRename(element: PsiElement, editor: Editor?): PsiElement? = property(element) ?: element

    fun substituteElementToRename(element: PsiElement, editor: Editor, renameCallback: Pass<PsiElement>) {
        substituteElementToRename(element, editor)?.let { renameCallback.pass(it) }
    }
}
