// Stand-in for IntelliJ's com.intellij.util.xml.GenericDomValue (XML DOM framework, not in
// kotlin-compiler): the typed value of a sub-tag, read or written as text.
package com.intellij.util.xml;

public interface GenericDomValue<T> extends DomElement, GenericValue<T> {
    T getValue();

    void setStringValue(String value);
}
