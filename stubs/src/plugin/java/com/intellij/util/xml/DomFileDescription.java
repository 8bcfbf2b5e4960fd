// Stand-in for IntelliJ's com.intellij.util.xml.DomFileDescription (XML DOM framework, not in
// kotlin-compiler): written from the callers, which bind a root tag name and namespaces to the
// DOM interface of the file's root element; isMyFile, which subclasses refine, claims a file whose
// root tag has the bound name.
package com.intellij.util.xml;

import com.intellij.openapi.module.Module;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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

    public boolean isMyFile(@NotNull XmlFile file, @Nullable Module module) {
        XmlTag rootTag = file.getRootTag();
        return rootTag != null && rootTagName.equals(rootTag.getName());
    }
}
