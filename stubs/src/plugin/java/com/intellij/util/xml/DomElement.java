// Stand-in for IntelliJ's com.intellij.util.xml.DomElement (XML DOM framework, not in
// kotlin-compiler): the base of the project's DOM interfaces; only the members the callers use.
package com.intellij.util.xml;

import com.intellij.psi.xml.XmlElement;

public interface DomElement {
    boolean exists();

    XmlElement getXmlElement();
}
