/*
 * Splits a dotted type name into the part written in code and the name to import. parse must run
 * before the getters, which return null until then; it scans segments from the end and collects
 * those whose first character is unchanged by upper-casing into the class part.
 */
package com.telsaria.studio.backend.ast;

import com.google.common.base.Splitter;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class QualifiedNameSplitter {
    private String qualifiedName;
    private String classPart;
    private String packagePart;

    final AbstractSourceEditor editor;

    public QualifiedNameSplitter(AbstractSourceEditor editor, String qualifiedName) {
        this.editor = editor;
        this.qualifiedName = qualifiedName;
    }

    public String getClassPart() {
        return classPart;
    }

    public String getPackagePart() {
        return packagePart;
    }

    public QualifiedNameSplitter parse() {
        classPart = "";
        packagePart = qualifiedName;
        List<String> qualifiedAliasParts = Splitter.on('.').splitToList(qualifiedName);
        if (qualifiedAliasParts.isEmpty()) {
            classPart = qualifiedName;
        } else {
            // Example: "a.b.Outer.Inner" gives classPart "Outer.Inner" and packagePart
            // "a.b.Outer", by cutting the suffix ".Inner"; "a.b.Foo" gives "Foo" with packagePart
            // left as the full name.
            for (int i = qualifiedAliasParts.size() - 1; i >= 0; i--) {
                String part = qualifiedAliasParts.get(i);
                if (StringUtils.isNotBlank(part) && part.charAt(0) == Character.toUpperCase(part.charAt(0))) {
                    classPart = StringUtils.isBlank(classPart) ? part : part + "." + classPart;
                } else {
                    // for nested classes only the outer class is imported
                    int buildPos = classPart.indexOf('.');
                    if (buildPos >= 0) {
                        String packageSuffix = classPart.substring(buildPos);
                        packagePart = qualifiedName.substring(0, qualifiedName.length() - packageSuffix.length());
                    }
                    break;
                }
            }
        }
        return this;
    }
}
