// Stand-in for IntelliJ's com.intellij.util.xml.DomElement (XML DOM framework, not in
// kotlin-compiler): the base of the project's DOM interfaces; no member is called on it yet.
package com.intellij.util.xml;

public interface DomElement {
}
