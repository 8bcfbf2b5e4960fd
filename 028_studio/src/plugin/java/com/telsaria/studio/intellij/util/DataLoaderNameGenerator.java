/*
 * Produces a loader id that does not clash with the ids of existing "loader" tags in an XML tree.
 * The caller first runs the visitor from createNameXmlRecursiveFinder over the tree, which
 * collects every loader id equal to the base name or starting with the base name plus "_".
 * generateUniqueLoaderName then reads that shared set, so the walk must come first.
 */
package com.telsaria.studio.intellij.util;

import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.xml.XmlAttribute;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class DataLoaderNameGenerator {
    private final String loaderName;
    /**
     * Only matching loader ids are kept here, and the set is never cleared, so repeated walks add
     * to it.
     */
    private final Set<String> loadersNameList = new HashSet<>();

    public DataLoaderNameGenerator(String loaderName) {
        this.loaderName = loaderName;
    }

    public XmlRecursiveElementVisitor createNameXmlRecursiveFinder() {
        return new XmlRecursiveElementVisitor() {
            @Override
            public void visitXmlAttribute(com.intellij.psi.xml.XmlAttribute attribute) {
                validateXmlAttribute(attribute);
            }
        };
    }

    public String generateUniqueLoaderName() {
        return loadersNameList.isEmpty() ? loaderName : generateUniqueLoaderName(loaderName, loadersNameList);
    }

    final void validateXmlAttribute(com.intellij.psi.xml.XmlAttribute attribute) {
        if (Objects.equals(attribute.getParent().getName(), "loader") && attribute.getName().equals("id")) {
            String value = attribute.getValue();
            // Ids that neither equal the base nor start with base + "_" cannot collide with any
            // generated name, so they are skipped.
            if (value != null && (value.equals(loaderName) || value.startsWith(loaderName + "_"))) {
                loadersNameList.add(value);
            }
        }
    }

    private String generateUniqueLoaderName(String name, Set<String> names) {
        if (!names.contains(name)) {
            return name;
        }
        int i = 1;
        // The set holds the base name plus at most size-1 suffixed ids, so one of _1.._size is
        // free. For example, {"loader", "loader_1"} gives "loader_2".
        while (i <= names.size()) {
            String generatedName = name + "_" + i;
            if (!names.contains(generatedName)) {
                return generatedName;
            }
            i++;
        }
        return name + "_" + i;
    }
}
