/*
 * Supplies exactly one MenuClassReference for each menu attribute value that the base provider
 * passes on to doFindReferences.
 */
package com.telsaria.studio.intellij.reference.provider.menu

import com.intellij.psi.PsiReference
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.util.ProcessingContext

class BeanClassReferenceProvider : MenuAttributeReferenceProvider() {
	override fun doFindReferences(attributeValue: XmlAttributeValue, context: ProcessingContext): Array<PsiReference> {
		return arrayOf(MenuClassReference(attributeValue))
	}
}
