/*
 * Provides references for the value of a "property" tag under a pivotTable's properties,
 * hiddenProperties or aggregationProperties element. The value is resolved as a property path
 * against the pivot table's datasource or data container, through helpers inherited from
 * XmlAttrPropertyReferenceProvider.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.google.common.collect.Lists;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class PivotTableNameReferenceProvider extends XmlAttrPropertyReferenceProvider {

    /**
     * Parent element names under which a property tag is recognised; any other parent gives no
     * references.
     */
    private static List<String> propertyTags = Lists.newArrayList("properties", "hiddenProperties",
            "aggregationProperties");

    @NotNull
    @Override
    protected PsiReference[] getReferencesByElement(XmlAttributeValue value, XmlTag containingTag, String attrValue) {
        // Local names are compared, so namespace prefixes on the tags do not matter.
        if (containingTag == null || !"property".equals(containingTag.getLocalName()))
            return PsiReference.EMPTY_ARRAY;

        XmlTag parentTag = containingTag.getParentTag();

        if (parentTag == null || !propertyTags.contains(parentTag.getLocalName()))
            return PsiReference.EMPTY_ARRAY;

        // The required nesting is pivotTable, then one of the property lists, then property; any
        // break in it returns nothing.
        XmlTag pivotTableTag = parentTag.getParentTag();
        if (pivotTableTag == null || !"pivotTable".equals(pivotTableTag.getLocalName()))
            return PsiReference.EMPTY_ARRAY;

        String dsAttributeValue = pivotTableTag.getAttributeValue("datasource");
        // A non-blank datasource attribute takes precedence, so dataContainer is only read when
        // datasource is missing or whitespace.
        if (StringUtils.isNotBlank(dsAttributeValue)) {
            return getDsPropertyPathReference(value, dsAttributeValue, attrValue, true);
        }

        String dcAttributeValue = pivotTableTag.getAttributeValue("dataContainer");
        if (StringUtils.isNotBlank(dcAttributeValue)) {
            return getDcPropertyPathReference(value, dcAttributeValue, attrValue, true);
        }

        // A pivot table with neither attribute set has nothing to resolve against.
        return PsiReference.EMPTY_ARRAY;
    }
}
