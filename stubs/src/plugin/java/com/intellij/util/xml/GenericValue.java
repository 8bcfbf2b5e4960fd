// Stand-in for IntelliJ's com.intellij.util.xml.GenericValue (XML DOM framework, not in
// kotlin-compiler): a typed value of the DOM; the callers only read it.
package com.intellij.util.xml;

public interface GenericValue<T> {
    T getValue();
}
