/*
 * Resolves an id string to the XML tag in a composite descriptor file whose id attribute equals
 * it. The whole file is walked again on every resolve call. The reference range is the element's
 * value text, and an unresolved id reports "Inner element not found".
 */
package com.telsaria.studio.intellij.reference.provider

import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider
import com.intellij.psi.ElementManipulators
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.XmlRecursiveElementVisitor
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag

class CompositeInnerComponentReference(
    element: PsiElement,
    private val xmlFile: XmlFile,
    private val strValue: String
) : PsiReferenceBase<PsiElement>(element, ElementManipulators.getValueTextRange(element)), EmptyResolveMessageProvider {

    override fun getUnresolvedMessagePattern(): String {
        return "Inner element not found"
    }

    override fun resolve(): PsiElement? {
        val result = ArrayList<XmlTag>()
        xmlFile.accept(object: XmlRecursiveElementVisitor() {
            override fun visitXmlTag(tag: XmlTag?) {
                // When a tag matches, its children are not visited, so nested tags with the same
                // id are skipped, but the walk still goes on through later tags.
                if (tag != null && tag.getAttributeValue("id") == strValue) {
                    result.add(tag)
                    return
                }
                super.visitXmlTag(tag)
            }
        })

        // When ids repeat, the first tag in document order wins, and no match gives null.
        return result.firstOrNull()
    }
}
