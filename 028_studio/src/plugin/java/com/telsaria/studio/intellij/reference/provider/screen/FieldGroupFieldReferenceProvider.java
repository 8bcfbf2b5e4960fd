/*
 * Adds property path references for the attribute values of "field" tags inside a "fieldGroup",
 * either directly or inside one of its "column" tags. It finds the datasource by looking at the
 * field and then at the field group, then hands off to the base provider's datasource-based path
 * references.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.util.PlatformVersion;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

public class FieldGroupFieldReferenceProvider extends XmlAttrPropertyReferenceProvider {

    @NotNull
    @Override
    protected PsiReference[] getReferencesByElement(XmlAttributeValue attributeValue, XmlTag tag, String propertyPath) {
        PsiReference[] psiReferences = PsiReference.EMPTY_ARRAY;
        // Applies only to "field" tags with a property path; every rejection returns an empty
        // array, so no references are added.
        if (!"field".equals(tag.getName()) || propertyPath == null) {
            return psiReferences;
        }
        XmlTag parentTag = tag.getParentTag();
        if (parentTag == null) {
            return psiReferences;
        }
        XmlTag fieldGroupTag;
        // Only two layouts are accepted: fieldGroup/field and fieldGroup/column/field.
        if ("fieldGroup".equals(parentTag.getName())) {
            fieldGroupTag = parentTag;
        } else if ("column".equals(parentTag.getName())) {
            fieldGroupTag = parentTag.getParentTag();
            if (fieldGroupTag == null || !"fieldGroup".equals(fieldGroupTag.getName())) {
                return psiReferences;
            }
        } else {
            return psiReferences;
        }

        // A datasource set on the field itself overrides the one set on the field group.
        String dsAttribute = tag.getAttributeValue("datasource");
        if (dsAttribute == null) {
            dsAttribute = fieldGroupTag.getAttributeValue("datasource");
        }
        if (dsAttribute == null) {
            return psiReferences;
        }
        // Collection properties are allowed for custom fields and, on platform 6.5 or later, for
        // the field's "id" attribute; every other case limits the path to single-valued
        // properties.
        boolean forCollectionProperties = false;
        if ("true".equals(tag.getAttributeValue("custom"))) {
            forCollectionProperties = true;
        } else if (attributeValue.getParent() instanceof XmlAttribute
                && PlatformVersion.platform_6_5_plus(tag.getProject())
                && "id".equals(((XmlAttribute) attributeValue.getParent()).getName())) {
            forCollectionProperties = true;
        }
        return getDsPropertyPathReference(attributeValue, dsAttribute, propertyPath, forCollectionProperties);
    }

}
