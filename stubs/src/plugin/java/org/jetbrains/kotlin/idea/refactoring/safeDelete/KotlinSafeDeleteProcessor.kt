// Stand-in for the Kotlin IDE plug-in's KotlinSafeDeleteProcessor (org.jetbrains.kotlin.idea.refactoring.safeDelete,
// not in kotlin-compiler): the Kotlin side of a safe delete. It handles Kotlin declarations; their usages
// are the references ReferencesSearch finds outside the elements being deleted; nothing else is added to
// the deletion and nothing needs preparing.
package org.jetbrains.kotlin.idea.refactoring.safeDelete

import com.intellij.psi.PsiElement
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.usageView.UsageInfo
import org.jetbrains.kotlin.psi.KtDeclaration

class KotlinSafeDeleteProcessor {

    fun handlesElement(element: PsiElement): Boolean = element is KtDeclaration

    fun getAdditionalElementsToDelete(element: PsiElement, allElementsToDelete: Collection<PsiElement>, askUser: Boolean): Collection<PsiElement>? =
            null

    fun findUsages(element: PsiElement, allElementsToDelete: Array<PsiElement>, result: MutableList<UsageInfo>) {
        for (reference in ReferencesSearch.search(element).findAll()) {
            val inside = allElementsToDelete.any { PsiTreeUtil.isAncestor(it, reference.element, false) }
            if (!inside) result.add(UsageInfo(reference))
        }
    }

    fun prepareForDeletion(element: PsiElement) {
    }
}
