/*
 * Reference from an XML attribute value to a code expression fixed at construction. Resolving does
 * no lookup and always returns that expression.
 */
package com.telsaria.studio.intellij.reference.provider

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiExpression
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.xml.XmlAttributeValue

class CompositeReference(
    attributeValue: XmlAttributeValue,
    private val psiExpression: PsiExpression
) : PsiReferenceBase<XmlAttributeValue>(attributeValue) {

    override fun resolve(): PsiElement? {
        return psiExpression
    }
}
