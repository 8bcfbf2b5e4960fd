/*
 * Warns on a fieldGroup field that names its bound property only through id. For each fieldGroup
 * in a window descriptor, it walks all nested field tags and skips those that need no property: no
 * usable id, an explicit property, custom set to true, a generator, an inline component, or a
 * match in the inherited ancestor screen. The remaining fields get a problem on the id attribute
 * with two quick fixes.
 */
package com.telsaria.studio.intellij.inspection.window;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.AddAttributeFix;
import com.telsaria.studio.intellij.inspection.fix.ReplaceAttributeFix;
import com.telsaria.studio.intellij.util.InheritanceHelper;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang3.StringUtils;

class FieldGroupPropertyImplicitlyInspectionXmlVisitor extends XmlElementVisitor {
    ProblemsHolder holder;
    final FieldGroupPropertyImplicitlyInspection inspection;

    public FieldGroupPropertyImplicitlyInspectionXmlVisitor(FieldGroupPropertyImplicitlyInspection inspection, ProblemsHolder holder) {
        this.inspection = inspection;
        this.holder = holder;
    }

    @Override
    public void visitXmlTag(XmlTag tag) {
        if (!(tag.getContainingFile() instanceof XmlFile)) {
            return;
        } else if (!CubaWindows.isWindowDescriptor(tag)) {
            return;
        }

        if (!"fieldGroup".equals(tag.getName())) {
            return;
        }

        // Looked up once per group before the walk; it is null when the screen has no inheritance
        // ancestor, which turns off the ancestor exemption below.
        XmlTag rootAncestor = inspection.getAncestorRootTag(tag);
        tag.acceptChildren(new XmlRecursiveElementVisitor() {
            @Override
            public void visitXmlTag(XmlTag fieldOrFieldsTag) {
                // Calling super first recurses into children, so field tags nested at any depth
                // under the group are reached.
                super.visitXmlTag(fieldOrFieldsTag);

                if (!"field".equals(fieldOrFieldsTag.getName())) {
                    return;
                }

                XmlAttribute idAttribute = fieldOrFieldsTag.getAttribute("id");

                // Checks run in order and the first match returns; custom is read with
                // Boolean.parseBoolean, so only a case-insensitive "true" exempts the tag and a
                // missing attribute counts as false.
                if (idAttribute == null || StringUtils.isBlank(idAttribute.getValue())) {
                    return;

                } else if (StringUtils.isNotBlank(fieldOrFieldsTag.getAttributeValue("property"))) {
                    return; // it's OK if there is @property 
                } else if (Boolean.parseBoolean(fieldOrFieldsTag.getAttributeValue("custom"))) { // custom don't need @property
                    return;
                } else if (StringUtils.isNotBlank(fieldOrFieldsTag.getAttributeValue("generator"))) {
                    return;
                } else if (inspection.fieldHasInlineComponent(fieldOrFieldsTag)) {
                    return;
                } else if (rootAncestor != null && InheritanceHelper.findAncestorElement(rootAncestor, fieldOrFieldsTag) != null) {
                    return; // don't attach @property if field has in ancestor elements
                }

                String message = CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.fieldGroup.propertyImplicitly");
                // For <field id="name"/> this fix adds property="name", and the next line places
                // it after the id attribute.
                AddAttributeFix addPropertyFix = new AddAttributeFix("property", idAttribute.getValue());
                addPropertyFix.setInsertAfterAttrName("id");
                // The problem sits on the id attribute; the second fix is a ReplaceAttributeFix
                // from id to property.
                holder.registerProblem(
                        idAttribute,
                        message,
                        ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                        addPropertyFix,
                        new ReplaceAttributeFix("id", "property")
                );
            }
        });
    }
}
