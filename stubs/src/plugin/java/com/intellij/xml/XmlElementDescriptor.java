// Stand-in for IntelliJ's com.intellij.xml.XmlElementDescriptor (XML schema support, not in
// kotlin-compiler): what a tag's schema allows; the callers ask it for an attribute's descriptor.
package com.intellij.xml;

import com.intellij.psi.xml.XmlAttribute;

public interface XmlElementDescriptor {

    /** The descriptor of the attribute, or null when the schema does not allow it on this tag. */
    XmlAttributeDescriptor getAttributeDescriptor(XmlAttribute attribute);
}
