/*
 * Gives references for a hierarchy property attribute only when its tag is a treeDataGrid or
 * treeTable. The property path is resolved against the tag's data container first and its
 * metaClass second, and with neither set there are no references.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Reference provider of hierarchical property for hierarchical data components.
 */
public class ComponentsHierarchyPropertyReferenceProvider extends XmlAttrPropertyReferenceProvider {
    private static final Set<String> HIERARCHY_PROPERTY_TAGS =
            new HashSet<>(Arrays.asList("treeDataGrid", "treeTable"));

    @NotNull
    @Override
    protected PsiReference[] getReferencesByElement(XmlAttributeValue xmlAttributeValue, XmlTag rootTag, String strVal) {
        // Any other tag name gets no references at all, whatever its attributes are.
        if (!HIERARCHY_PROPERTY_TAGS.contains(rootTag.getName())) {
            return PsiReference.EMPTY_ARRAY;
        }
        String dataContainerId = rootTag.getAttributeValue("dataContainer");
        if (StringUtils.isNotBlank(dataContainerId)) {
            // The true argument is the same flag DataGridPropertyReferenceProvider sets from a
            // leading "+". A dataContainer takes priority over metaClass when both are set.
            return getDcPropertyPathReference(xmlAttributeValue, dataContainerId, strVal, true);
        }
        String metaClass = rootTag.getAttributeValue("metaClass");
        if (StringUtils.isNotBlank(metaClass)) {
            return getMetaClassPropertyPathReference(xmlAttributeValue, metaClass, strVal);
        }
        return PsiReference.EMPTY_ARRAY;
    }
}
