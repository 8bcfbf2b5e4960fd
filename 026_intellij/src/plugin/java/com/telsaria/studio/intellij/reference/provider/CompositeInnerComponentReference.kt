/*
 * Links a string value to the XML tag in a given file whose id attribute equals that string,
 * searching the whole file again on every resolve call and reporting a fixed message when no tag
 * matches.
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
        internal val strValue: String
) : PsiReferenceBase<PsiElement>(element, ElementManipulators.getValueTextRange(element)),
        EmptyResolveMessageProvider {

    override fun getUnresolvedMessagePattern(): String {
        return "Inner element not found"
    }

    override fun resolve(): PsiElement? {
        val tags = ArrayList<XmlTag>()
        // Depth-first walk: a matching tag is recorded without visiting its children, so tags
        // nested inside a match are never collected, and the first match in document order is
        // returned, or null when none.
        xmlFile.accept(object : XmlRecursiveElementVisitor() {
            override fun visitXmlTag(tag: XmlTag) {
                if (tag.getAttributeValue("id") == strValue) {
                    tags += tag
                } else {
                    super.visitXmlTag(tag)
                }
            }
        })

        return tags.firstOrNull()
    }
}
