// Stand-in for IntelliJ's com.intellij.util.xml.GenericAttributeValue (XML DOM framework, not in
// kotlin-compiler): only the members the callers use (read, write and remove the attribute value,
// typed or as text, raw or as the attribute's value PSI).
package com.intellij.util.xml;

import com.intellij.psi.xml.XmlAttributeValue;

public interface GenericAttributeValue<T> extends DomElement, GenericValue<T> {
    T getValue();

    void setValue(T value);

    void undefine();

    /** The attribute's text as written in the file. */
    String getStringValue();

    void setStringValue(String value);

    /** The attribute's text as written in the file, without any conversion; null while the attribute is not defined. */
    String getRawText();

    /** The PSI of the attribute's value; null while the attribute is not defined. */
    XmlAttributeValue getXmlAttributeValue();
}
