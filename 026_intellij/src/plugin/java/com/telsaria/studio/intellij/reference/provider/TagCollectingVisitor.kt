/*
 * Recursively walks XML, adding each tag whose id equals the reference's strValue to the caller's
 * list.
 */
package com.telsaria.studio.intellij.reference.provider

import com.intellij.psi.XmlRecursiveElementVisitor
import com.intellij.psi.xml.XmlTag

class TagCollectingVisitor(
        private val reference: CompositeInnerComponentReference,
        private val tags: MutableList<XmlTag>
) : XmlRecursiveElementVisitor() {

    override fun visitXmlTag(tag: XmlTag) {
        if (tag.getAttributeValue("id") == reference.strValue) {
            tags.add(tag)
            // Skipping the super call keeps the descendants of a matching tag out of the list.
            return
        }
        super.visitXmlTag(tag)
    }
}
