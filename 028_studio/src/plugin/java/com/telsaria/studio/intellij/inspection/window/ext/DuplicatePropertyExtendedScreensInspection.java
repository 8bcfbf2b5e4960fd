/*
 * Flags attributes of an extended screen element that repeat the same name and value found on its
 * matched ancestor element, and offers a fix that removes them. The shared visitor supplies each
 * matched pair through inspectElement.
 */
package com.telsaria.studio.intellij.inspection.window.ext;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.RemoveAttributeFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

/**
 * During extending screens we should not duplicate attribute values that are
 * already defined in the inherited screen file.
 */
public class DuplicatePropertyExtendedScreensInspection extends ExtendedScreensInspection {
    @Override
    protected void inspectElement(XmlTag currentElement, XmlTag ancestorElement, ProblemsHolder holder) {
        List<XmlAttribute> currentAttributes = Arrays.asList(currentElement.getAttributes());
        List<XmlAttribute> inheritedAttributes = Arrays.asList(ancestorElement.getAttributes());
        for (final XmlAttribute attribute : currentAttributes) {
            // The id is skipped, so an id repeated from the ancestor is never reported as a
            // duplicate.
            if (ObjectUtils.equals("id", attribute.getName())) {
                continue;
            }
            // Iterables.find with a null default returns the first ancestor attribute that matches
            // on both name and value, or null if there is none. For example, caption="Save" on
            // both tags is reported, while caption="Save" against caption="Ok" is not.
            XmlAttribute ancestorAttr = Iterables.find(inheritedAttributes, new Predicate<XmlAttribute>() {
                @Override
                public boolean apply(XmlAttribute ancestorAttr) {
                    return ObjectUtils.equals(ancestorAttr.getName(), attribute.getName())
                            && ObjectUtils.equals(ancestorAttr.getValue(), attribute.getValue());
                }
            }, null);
            if (ancestorAttr != null) {
                String messageKey = "cuba.inspections.exdendedScreens.duplicateProperty";
                holder.registerProblem(
                        attribute,
                        CubaResourceBundle.messageWithCubaPrefix(messageKey),
                        ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                        new RemoveAttributeFix(RemoveAttributeFix.Mode.UNNECESSARY)
                );
            }
        }
    }
}
