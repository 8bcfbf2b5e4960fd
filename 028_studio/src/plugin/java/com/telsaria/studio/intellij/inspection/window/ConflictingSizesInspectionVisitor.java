/*
 * For each layout container with a non-empty expand attribute, finds the direct child whose id
 * matches and checks its size along the expanding axis. A value of 100% is reported as unnecessary
 * and any other value as conflicting. Each report comes with a quick fix that removes the
 * attribute.
 */
package com.telsaria.studio.intellij.inspection.window;

import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.inspection.fix.RemoveAttributeFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang.StringUtils;

class ConflictingSizesInspectionVisitor extends XmlElementVisitor {

    private ProblemsHolder holder;
    private PlatformVersion platformVersion;
    final ConflictingSizesInspection inspection;


    public ConflictingSizesInspectionVisitor(ConflictingSizesInspection inspection, ProblemsHolder holder) {
        this.inspection = inspection;
        this.holder = holder;

        platformVersion = PlatformVersion.getInstance(holder.getProject());
    }

    @Override
    public void visitXmlTag(XmlTag tag) {
        String name = tag.getName();

        if (!ConflictingSizesInspection.LAYOUT_TAGS.contains(name))
            return;

        String expandId = tag.getAttributeValue("expand");

        // isEmpty treats a missing and an empty expand value alike, so nothing is checked for
        // either.
        if (StringUtils.isEmpty(expandId)) {
            return;
        }

        // Only direct children are searched, and the loop stops at the first matching id.
        for (XmlTag subTag : tag.getSubTags()) {
            String id = subTag.getAttributeValue("id");
            if (expandId.equals(id)) {
                visitExpandedSubTag(tag, subTag);
                break;
            }
        }
    }

    private void visitExpandedSubTag(XmlTag tag, XmlTag subTag) {

        // For example, a vbox with expand="grid" checks the height of its child with id grid,
        // while an hbox checks the width.
        String attributeName = isVertical(tag) ? "height" : "width";

        XmlAttribute attribute = subTag.getAttribute(attributeName);

        // A size attribute present without a value is not reported.
        if (attribute != null && attribute.getValue() != null) {
            String message;
            RemoveAttributeFix fix;
            if ("100%".equals(attribute.getValue())) {
                message = String.format("Component is expanded by parent. Attribute \"%s\" is unnecessary", attributeName);
                fix = new RemoveAttributeFix(RemoveAttributeFix.Mode.UNNECESSARY);
            } else {
                message = String.format("Component is expanded by parent. Attribute \"%s\" is conflicting with it", attributeName);
                fix = new RemoveAttributeFix(RemoveAttributeFix.Mode.CONFLICT);
            }

            holder.registerProblem(attribute, "CUBA: " + message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, fix);
        }

    }

    /**
     * vbox and layout are vertical and hbox is horizontal. Other containers, such as scrollBox and
     * groupBox, are horizontal only when orientation is exactly horizontal, so a missing
     * orientation counts as vertical.
     */
    private boolean isVertical(XmlTag tag) {
        String name = tag.getName();

        if ("vbox".equals(name) || "layout".equals(name)) {
            return true;
        }

        if ("hbox".equals(name)) {
            return false;
        }

        if ("horizontal".equals(tag.getAttributeValue("orientation"))) {
            return false;
        }

        return true;
    }
}
