/*
 * Base for the menu reference providers: getReferencesByElement returns no references in dumb mode
 * or when CubaMenus.isMenuFile rejects the value, and otherwise delegates to the subclass's
 * doFindReferences.
 */
package com.telsaria.studio.intellij.reference.provider.menu

import com.telsaria.studio.intellij.metadata.menu.CubaMenus
import com.intellij.openapi.project.DumbService
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.util.ProcessingContext

abstract class MenuAttributeReferenceProvider : PsiReferenceProvider() {
	override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
		if (DumbService.isDumb(element.project)) {
			return PsiReference.EMPTY_ARRAY
		}

		// The cast throws if the provider is registered for anything other than attribute values.
		val value = element as XmlAttributeValue
		if (!CubaMenus.isMenuFile(value)) {
			return PsiReference.EMPTY_ARRAY
		}

		return doFindReferences(value, context)
	}

	abstract fun doFindReferences(attributeValue: XmlAttributeValue, context: ProcessingContext): Array<PsiReference>

}
