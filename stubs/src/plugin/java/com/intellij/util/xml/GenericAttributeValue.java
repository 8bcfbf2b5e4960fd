// Stand-in for IntelliJ's com.intellij.util.xml.GenericAttributeValue (XML DOM framework, not in
// kotlin-compiler): only the members the callers use (read, write and remove the attribute value,
// typed or as text).
package com.intellij.util.xml;

public interface GenericAttributeValue<T> extends DomElement, GenericValue<T> {
    T getValue();

    void setValue(T value);

    void undefine();

    /** The attribute's text as written in the file. */
    String getStringValue();

    void setStringValue(String value);
}
