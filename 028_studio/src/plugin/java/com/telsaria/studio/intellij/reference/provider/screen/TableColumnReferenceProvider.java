/*
 * Adds property path references to attributes of a `column` tag inside a table's `columns` block,
 * either directly or one `group` level below it. The entity behind the path comes from the table
 * tag, in this order: a non-blank `dataContainer`, then the `datasource` of its `rows` subtag,
 * then a non-blank `metaClass`. Any other placement or table yields no references.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class TableColumnReferenceProvider extends XmlAttrPropertyReferenceProvider {

    @Override
    @NotNull
    protected PsiReference[] getReferencesByElement(XmlAttributeValue originalElement, XmlTag tag, String text) {
        if (tag == null)
            return PsiReference.EMPTY_ARRAY;

        if (!"column".equals(tag.getName())) {
            return PsiReference.EMPTY_ARRAY;
        }

        XmlTag columnsTag = null;
        XmlTag parentTag = tag.getParentTag();
        if (parentTag == null)
            return PsiReference.EMPTY_ARRAY;

        // Only columns > column and columns > group > column are accepted; a group nested inside
        // another group gives no columnsTag.
        if ("columns".equals(parentTag.getName())) {
            columnsTag = parentTag;
        } else if ("group".equals(parentTag.getName()) && parentTag.getParentTag() != null
                && "columns".equals(parentTag.getParentTag().getName())) {
            columnsTag = parentTag.getParentTag();
        }

        if (columnsTag == null)
            return PsiReference.EMPTY_ARRAY;

        XmlTag tableTag = columnsTag.getParentTag();
        // The parent of `columns` must be one of the known table tags, otherwise nothing is
        // returned.
        if (tableTag != null && CubaWindows.TABLE_TAGS.contains(tableTag.getName())) {
            String dataContainer = tableTag.getAttributeValue("dataContainer");
            if (StringUtils.isNotBlank(dataContainer)) {
                return getDcPropertyPathReference(originalElement, dataContainer, text, true);
            }

            XmlTag rows = tableTag.findFirstSubTag("rows");
            if (rows != null) {
                String datasourceId = rows.getAttributeValue("datasource");
                // Unlike the other two sources, a blank but present datasource id is still passed
                // on.
                if (datasourceId != null) {
                    return getDsPropertyPathReference(originalElement, datasourceId, text, true);
                }
            }

            // References built from metaClass are always soft.
            String metaClass = tableTag.getAttributeValue("metaClass");
            if (StringUtils.isNotBlank(metaClass)) {
                return getMetaClassPropertyPathReference(originalElement, metaClass, text);
            }
        }

        return PsiReference.EMPTY_ARRAY;
    }
}
