/*
 * Reference from an XML attribute value that resolves directly to the Java expression given at
 * construction, without any lookup.
 */
package com.telsaria.studio.intellij.reference.provider

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiExpression
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.xml.XmlAttributeValue

class CompositeReference(
        attributeValue: XmlAttributeValue,
        private val expression: PsiExpression
) : PsiReferenceBase<XmlAttributeValue>(attributeValue) {

    override fun resolve(): PsiElement? {
        return expression
    }
}
