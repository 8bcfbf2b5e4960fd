/*
 * Reads the bean attribute of the nearest XML tag enclosing an attribute value, giving null if
 * there is no such tag or attribute.
 */
@file:JvmName("BeanMethodReferenceProviderKt")

package com.telsaria.studio.intellij.reference.provider.menu

import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.psi.xml.XmlTag

internal fun getBeanName(attributeValue: XmlAttributeValue): String? {
	val tag = PsiTreeUtil.getParentOfType(attributeValue, XmlTag::class.java)
	return tag?.getAttributeValue("bean")
}
