// Stand-in for IntelliJ's com.intellij.util.xml.ConvertContext (XML DOM framework, not in
// kotlin-compiler): passed to converters; the callers call nothing on it.
package com.intellij.util.xml;

public interface ConvertContext {
}
