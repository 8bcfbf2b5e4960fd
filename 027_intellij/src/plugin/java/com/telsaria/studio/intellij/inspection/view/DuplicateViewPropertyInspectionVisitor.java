/*
 * Finds child tags under a view, or under a property nested in a view, whose name attributes
 * repeat, and flags every copy as an error. visitXmlTag filters by file kind and tag position,
 * then groups each child's name attribute in a multimap keyed by its value. It passes every group
 * of two or more to registerProblem, which marks each attribute with a tag-removal fix.
 */
package com.telsaria.studio.intellij.inspection.view;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.RemoveTagFix;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.Map;

class DuplicateViewPropertyInspectionVisitor extends XmlElementVisitor {

    private ProblemsHolder holder;

    public DuplicateViewPropertyInspectionVisitor(ProblemsHolder holder) {
        this.holder = holder;
    }

    @Override
    public void visitXmlTag(XmlTag tag) {
        if (!CubaViews.inViewFile(tag) && !CubaWindows.isWindowDescriptor(tag))
            return;

        if (!isViewOrSubViewTag(tag))
            return;

        // Duplicates names map
        MultiMap<String, XmlAttribute> names = new MultiMap<>();

        // Group name attributes of all sub tags by name
        for (XmlTag subTag : tag.getSubTags()) {
            // Every child tag counts, not just property tags. A child without a name attribute is
            // skipped, so only named children can clash.
            String name = subTag.getAttributeValue("name");
            XmlAttribute nameAttr = subTag.getAttribute("name");
            if (nameAttr != null) {
                names.putValue(name, nameAttr);
            }
        }

        // Register view properties duplicate errors
        for (Map.Entry<String, Collection<XmlAttribute>> entry : names.entrySet()) {
            Collection<XmlAttribute> duplicated = entry.getValue();
            // A group of one is a unique name; two children named customer form a group of two,
            // and both are flagged.
            if (duplicated.size() > 1) {
                registerProblem(entry.getKey(), duplicated);
            }
        }
    }

    /**
     * Climbs from the tag through property ancestors until it reaches a view (true), or any other
     * tag or the root (false). For view > property > property, the innermost tag climbs twice and
     * returns true.
     */
    private boolean isViewOrSubViewTag(XmlTag tag) {

        XmlTag currTag = tag;
        do {
            if ("view".equals(currTag.getName())) {
                return true;
            } else if ("property".equals(currTag.getName())) {
                currTag = currTag.getParentTag();
                if (currTag == null)
                    return false;
            } else {
                return false;
            }
        } while (true);
    }

    private void registerProblem(String attributeValue, Collection<XmlAttribute> duplicated) {
        String error = CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.view.duplicateProperty.message", attributeValue);
        LocalQuickFix removeDuplicateFix = new RemoveTagFix();
        // All copies in the group share one fix instance.
        for (XmlAttribute xmlAttribute : duplicated) {
            holder.registerProblem(xmlAttribute, error, ProblemHighlightType.GENERIC_ERROR, removeDuplicateFix);
        }
    }
}
