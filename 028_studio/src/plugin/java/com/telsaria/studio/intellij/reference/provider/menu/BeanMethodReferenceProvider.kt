/*
 * Attaches a single MenuBeanMethodReference to each attribute value passed on by
 * MenuAttributeReferenceProvider, so method lookups run through that reference.
 */
package com.telsaria.studio.intellij.reference.provider.menu

import com.intellij.psi.PsiReference
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.util.ProcessingContext

class BeanMethodReferenceProvider : MenuAttributeReferenceProvider() {
	override fun doFindReferences(attributeValue: XmlAttributeValue, context: ProcessingContext): Array<PsiReference> {
		return arrayOf(MenuBeanMethodReference(attributeValue))
	}
}
