// Stand-in for IntelliJ's com.intellij.xml.XmlAttributeDescriptor (XML schema support, not in
// kotlin-compiler): what a schema says about one attribute; the callers only test it for null.
package com.intellij.xml;

public interface XmlAttributeDescriptor {
}
