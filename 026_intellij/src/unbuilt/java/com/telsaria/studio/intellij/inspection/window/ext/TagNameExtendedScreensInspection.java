/*
 * Reports a tag with an id in an extending screen whose tag name differs from its origin tag's. It
 * offers a quick fix that renames the tag to the origin's name, and tags with a blank id are not
 * checked.
 */
package com.telsaria.studio.intellij.inspection.window.ext;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.ChangeTagNameFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.xml.XmlTag;
import com.jgoodies.common.base.Objects;

import org.apache.commons.lang3.StringUtils;

public class TagNameExtendedScreensInspection extends ExtendedScreensInspection {
    @Override
    protected void inspectElement(XmlTag tag, XmlTag originTag, ProblemsHolder holder) {
        if (StringUtils.isBlank(tag.getAttributeValue("id"))) {
            return;
        }

        // E.g. <hbox id="panel"> matched with origin <vbox id="panel"> is flagged with a fix to
        // rename it vbox.
        if (!Objects.equals(tag.getName(), originTag.getName())) {
            holder.registerProblem(tag, CubaResourceBundle
                            .messageWithCubaPrefix("cuba.inspections.exdendedScreens.incorectTagName"),
                    ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                    new ChangeTagNameFix(originTag.getName()));
        }
    }
}
