/*
 * Flags attributes on an extending screen's tag that repeat an attribute of the matching origin
 * tag with both the same name and the same value. Each such attribute is reported with a quick fix
 * that removes it as unnecessary.
 */
package com.telsaria.studio.intellij.inspection.window.ext;

import com.google.common.collect.Iterables;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.RemoveAttributeFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class DuplicatePropertyExtendedScreensInspection extends ExtendedScreensInspection {
    @Override
    protected void inspectElement(XmlTag tag, XmlTag originTag, ProblemsHolder holder) {
        List<XmlAttribute> tagAttrs = Arrays.asList(tag.getAttributes());
        List<XmlAttribute> templateAttrs = Arrays.asList(originTag.getAttributes());
        for (final XmlAttribute tagAttr : tagAttrs) {
            // The id attribute is never reported, even when its value equals the origin's.
            if (Objects.equals("id", tagAttr.getName())) {
                continue;
            }

            // Linear search over the origin attributes; the null default makes a miss return null
            // instead of throwing. E.g. width=100 against origin width=100 is flagged, width=200
            // is not.
            XmlAttribute duplicate = Iterables.find(templateAttrs,
                    attr -> Objects.equals(attr.getName(), tagAttr.getName())
                            && Objects.equals(attr.getValue(), tagAttr.getValue()),
                    null);
            if (duplicate != null) {
                final String msg = CubaResourceBundle
                        .messageWithCubaPrefix("cuba.inspections.exdendedScreens.duplicateProperty");
                holder.registerProblem(tagAttr, msg,
                        ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                        new RemoveAttributeFix(RemoveAttributeFix.Mode.UNNECESSARY));
            }
        }
    }
}
