/*
 * Gives each menu attribute value passed on by the base provider one MenuBeanReference, which
 * resolves and completes bean names.
 */
package com.telsaria.studio.intellij.reference.provider.menu

import com.intellij.psi.PsiReference
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.util.ProcessingContext

class BeanReferenceProvider : MenuAttributeReferenceProvider() {
	override fun doFindReferences(attributeValue: XmlAttributeValue, context: ProcessingContext): Array<PsiReference> {
		return arrayOf(MenuBeanReference(attributeValue))
	}
}
