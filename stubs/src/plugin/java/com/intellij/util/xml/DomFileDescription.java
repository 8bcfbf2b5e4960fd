// Stand-in for IntelliJ's com.intellij.util.xml.DomFileDescription (XML DOM framework, not in
// kotlin-compiler): written from the callers, which bind a root tag name and namespaces to the
// DOM interface of the file's root element.
package com.intellij.util.xml;

public class DomFileDescription<T> {
    private final Class<T> rootElementClass;
    private final String rootTagName;
    private final String[] namespaces;

    public DomFileDescription(Class<T> rootElementClass, String rootTagName, String... namespaces) {
        this.rootElementClass = rootElementClass;
        this.rootTagName = rootTagName;
        this.namespaces = namespaces;
    }

    public Class<T> getRootElementClass() {
        return rootElementClass;
    }
}
