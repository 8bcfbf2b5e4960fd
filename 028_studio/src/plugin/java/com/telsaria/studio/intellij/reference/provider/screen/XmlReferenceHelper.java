/*
 * Picks the element that names an XML tag: the id attribute value when the tag's DOM element is an
 * IdElement, otherwise the tag itself. A null tag gives null.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.screen.dommodel.IdElement;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomManager;

import org.jetbrains.annotations.Nullable;

public class XmlReferenceHelper {

    public static XmlElement findNameElement(@Nullable XmlTag tag) {
        if (tag == null)
            return null;

        DomManager domManager = DomManager.getDomManager(tag.getProject());
        DomElement element = domManager.getDomElement(tag);
        // The id value may be null when the tag has no id attribute.
        if (element instanceof IdElement) {
            return ((IdElement) element).getId().getXmlAttributeValue();
        }

        // Tags without an id-bearing DOM model fall back to the whole tag.
        return tag;
    }
}
