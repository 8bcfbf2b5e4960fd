// Stand-in for IntelliJ's com.intellij.util.xml.DomFileElement (XML DOM framework, not in
// kotlin-compiler): the DOM view of an XML file; the callers only read its root element.
package com.intellij.util.xml;

public interface DomFileElement<T extends DomElement> extends DomElement {
    T getRootElement();
}
