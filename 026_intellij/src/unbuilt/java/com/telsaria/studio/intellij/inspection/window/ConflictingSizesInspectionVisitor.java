/*
 * Flags a size attribute on the component that a layout expands. For a layout tag with a non-empty
 * expand value, it finds the first direct child whose id equals that value. It then checks that
 * child's size along the layout's main axis: height for a vertical layout, width otherwise.
 */
package com.telsaria.studio.intellij.inspection.window;

import com.telsaria.studio.intellij.inspection.fix.RemoveAttributeFix;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang3.StringUtils;

class ConflictingSizesInspectionVisitor extends XmlElementVisitor {

    private ProblemsHolder holder;

    public ConflictingSizesInspectionVisitor(ProblemsHolder holder) {
        this.holder = holder;
    }

    @Override
    public void visitXmlTag(XmlTag tag) {
        String tagName = tag.getName();
        if (!ConflictingSizesInspection.LAYOUT_TAGS.contains(tagName)) { // not a layout
            return;
        }

        String expand = tag.getAttributeValue("expand");
        if (StringUtils.isEmpty(expand))
            return;

        // Only direct children are searched, and the loop stops at the first id match, so a second
        // child with the same id is never checked.
        for (XmlTag subTag : tag.getSubTags()) {
            String id = subTag.getAttributeValue("id");
            if (expand.equals(id)) {
                visitExpandedSubTag(tag, subTag);
                return;
            }
        }
    }

    private void visitExpandedSubTag(XmlTag tag, XmlTag subTag) {
        // Example: an hbox that expands a child with width="200px" gets a conflict on width, and
        // the child's height is not examined.
        String attribute = isVertical(tag) ? "height" : "width";

        XmlAttribute attr = subTag.getAttribute(attribute);
        if (attr != null && attr.getValue() != null) {
            String description;
            LocalQuickFix fix;
            // An exact "100%" only repeats what expand does and is reported as unnecessary; any
            // other value, such as "50%", is reported as a conflict.
            if ("100%".equals(attr.getValue())) {
                description = String.format("Component is expanded by parent. Attribute \"%s\" is unnecessary", attribute);
                fix = new RemoveAttributeFix(RemoveAttributeFix.Mode.UNNECESSARY);
            } else {
                description = String.format("Component is expanded by parent. Attribute \"%s\" is conflicting with it", attribute);
                fix = new RemoveAttributeFix(RemoveAttributeFix.Mode.CONFLICT);
            }
            holder.registerProblem(attr,
                    "CUBA: " + description,
                    ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                    fix);
        }
    }

    private boolean isVertical(XmlTag tag) {
        String tagName = tag.getName();

        // vbox and layout are always vertical and hbox is horizontal; any other layout is vertical
        // unless orientation is exactly "horizontal", so a groupBox with that orientation has its
        // width checked.
        return "vbox".equals(tagName) || "layout".equals(tagName) ||
                !("hbox".equals(tagName) || "horizontal".equals(tag.getAttributeValue("orientation")));
    }
}
