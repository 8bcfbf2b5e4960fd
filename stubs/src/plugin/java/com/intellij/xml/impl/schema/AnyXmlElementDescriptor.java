// Stand-in for IntelliJ's com.intellij.xml.impl.schema.AnyXmlElementDescriptor (XML schema support,
// not in kotlin-compiler): the descriptor of a tag that the schema leaves open (any content); the
// callers only test for it.
package com.intellij.xml.impl.schema;

import com.intellij.psi.xml.XmlAttribute;
import com.intellij.xml.XmlAttributeDescriptor;
import com.intellij.xml.XmlElementDescriptor;

public class AnyXmlElementDescriptor implements XmlElementDescriptor {

    /** An open tag has no attribute descriptors of its own. */
    @Override
    public XmlAttributeDescriptor getAttributeDescriptor(XmlAttribute attribute) {
        return null;
    }
}
