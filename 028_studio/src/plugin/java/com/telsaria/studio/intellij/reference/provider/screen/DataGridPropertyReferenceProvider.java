/*
 * Resolves the property attribute of a column only when that column sits in columns under a
 * dataGrid or treeDataGrid. The property path is then resolved against the grid's datasource or,
 * failing that, its dataContainer.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class DataGridPropertyReferenceProvider extends XmlAttrPropertyReferenceProvider {
    @NotNull
    @Override
    protected PsiReference[] getReferencesByElement(XmlAttributeValue element, XmlTag rootTag, String strVal) {
        if (rootTag != null && "column".equals(rootTag.getName())) {
            XmlTag parentTag = rootTag.getParentTag();
            if (parentTag == null || !"columns".equals(parentTag.getName())) {
                return PsiReference.EMPTY_ARRAY;
            }
            XmlTag dataGrid = parentTag.getParentTag();
            if (dataGrid == null ||
                    (!"dataGrid".equals(dataGrid.getName()) && !"treeDataGrid".equals(dataGrid.getName()))) {
                return PsiReference.EMPTY_ARRAY;
            }
            // A leading "+" marks the property as hierarchical, e.g. "+parent" gives true and
            // "name" gives false; strVal is passed on with the prefix still in place.
            boolean hierarchical = strVal.startsWith("+");
            // datasource is checked first, so a grid with both attributes set resolves against the
            // datasource; with neither, no references are made.
            String datasource = dataGrid.getAttributeValue("datasource");
            if (StringUtils.isNotBlank(datasource)) {
                return getDsPropertyPathReference(element, datasource, strVal, hierarchical);
            }
            String datacontainer = dataGrid.getAttributeValue("dataContainer");
            if (StringUtils.isNotBlank(datacontainer)) {
                return getDcPropertyPathReference(element, datacontainer, strVal, hierarchical);
            }
        }
        return PsiReference.EMPTY_ARRAY;
    }
}
