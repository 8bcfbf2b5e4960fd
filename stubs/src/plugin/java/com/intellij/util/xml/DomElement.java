// Stand-in for IntelliJ's com.intellij.util.xml.DomElement (XML DOM framework, not in
// kotlin-compiler): the base of the project's DOM interfaces; only the members the callers use (existence, tag,
// parent, validity, manager, removal and copying).
package com.intellij.util.xml;

import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlTag;

public interface DomElement {
    boolean exists();

    /** False once the element's XML is gone or its file was reparsed. */
    boolean isValid();

    XmlElement getXmlElement();

    /** The element's tag; null while the element is not defined in the file. */
    XmlTag getXmlTag();

    /** The element that holds this one; null for the file's root. */
    DomElement getParent();

    /** The DOM manager of the element's project. */
    DomManager getManager();

    /** Removes the element's tag or attribute from the file. */
    void undefine();

    /** Makes this element's XML a copy of the other element's. */
    void copyFrom(DomElement other);
}
