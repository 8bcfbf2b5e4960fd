/*
 * Implements every SafeDeleteProcessorDelegate method by passing its arguments unchanged to the
 * EntitySafeDeleteService and returning its result as is, including null. No logic or reordering
 * sits between the platform and the service, so the platform's calls reach the service in the
 * order it makes them.
 */
package com.telsaria.studio.intellij.safedelete.entity

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.refactoring.safeDelete.NonCodeUsageSearchInfo
import com.intellij.refactoring.safeDelete.SafeDeleteProcessorDelegate
import com.intellij.usageView.UsageInfo

/**
 * Supports safe delete actions for:
 * - entity classes
 * - entity class properties
 *
 * All calls are delegated to [EntitySafeDeleteService].
 */
class EntitySaveDeleteProcessor : SafeDeleteProcessorDelegate {

    /**
     * Resolved once at construction, so the service must already be registered when this processor
     * is instantiated. Every later call goes to this same instance.
     */
    private val delegate: EntitySafeDeleteService = EntitySafeDeleteService.getInstance()

    override fun handlesElement(element: PsiElement?): Boolean = delegate.handlesElement(element)

    /**
     * The service adds the usages it finds to the caller's list directly.
     */
    override fun findUsages(element: PsiElement, elements: Array<out PsiElement>, usages: MutableList<in UsageInfo>): NonCodeUsageSearchInfo? {
        return delegate.findUsages(element, elements, usages)
    }

    override fun getElementsToSearch(element: PsiElement, allElementsToDelete: Collection<PsiElement>): Collection<PsiElement>? {
        return delegate.getElementsToSearch(element, allElementsToDelete)
    }

    /**
     * The askUser flag is passed through, so the service decides whether to prompt.
     */
    override fun getAdditionalElementsToDelete(element: PsiElement, allElementsToDelete: Collection<PsiElement>, askUser: Boolean): Collection<PsiElement>? {
        return delegate.getAdditionalElementsToDelete(element, allElementsToDelete, askUser)
    }

    override fun findConflicts(element: PsiElement, allElementsToDelete: Array<out PsiElement>): Collection<String>? {
        return delegate.findConflicts(element, allElementsToDelete)
    }

    override fun preprocessUsages(project: Project, usages: Array<UsageInfo>): Array<UsageInfo>? {
        return delegate.preprocessUsages(project, usages)
    }

    override fun prepareForDeletion(element: PsiElement) {
        delegate.prepareForDeletion(element)
    }

    /**
     * This class keeps no state of its own. The comment and text-occurrence settings below are
     * stored and read only by the service.
     */
    override fun isToSearchInComments(element: PsiElement?): Boolean {
        return delegate.isToSearchInComments(element)
    }

    override fun setToSearchInComments(element: PsiElement?, enabled: Boolean) {
        delegate.setToSearchInComments(element, enabled)
    }

    override fun isToSearchForTextOccurrences(element: PsiElement?): Boolean {
        return delegate.isToSearchForTextOccurrences(element)
    }

    override fun setToSearchForTextOccurrences(element: PsiElement?, enabled: Boolean) {
        delegate.setToSearchForTextOccurrences(element, enabled)
    }
}
