/*
 * Links the property path in a form field's attribute to the properties of a data container's
 * entity. The field tag must sit directly inside a form tag, or inside a column that sits directly
 * inside a form tag; any other placement yields no references.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

public class FormFieldReferenceProvider extends XmlAttrPropertyReferenceProvider {

    @NotNull
    @Override
    protected PsiReference[] getReferencesByElement(XmlAttributeValue value, XmlTag tag, String propertyPath) {
        PsiReference references[] = PsiReference.EMPTY_ARRAY;

        // With no property path, or with no parent tag, the empty array is returned.
        if (propertyPath != null) {
            XmlTag parentTag = tag.getParentTag();

            if (parentTag != null) {
                XmlTag formTag;
                if ("form".equals(parentTag.getName())) {
                    formTag = parentTag;
                } else if ("column".equals(parentTag.getName())) {
                    formTag = parentTag.getParentTag();
                    if (formTag == null || !"form".equals(formTag.getName())) {
                        return references;
                    }
                } else {
                    return references;
                }

                // The field's own dataContainer wins, and the form's value is the fallback, so one
                // field can point at a different container from the rest of the form.
                String attributeValue = tag.getAttributeValue("dataContainer");

                if (attributeValue == null) {
                    attributeValue = formTag.getAttributeValue("dataContainer");
                }

                if (attributeValue == null) {
                    return references;
                }

                return getDcPropertyPathReference(value, attributeValue, propertyPath, false);
            }
        }

        return references;
    }
}
