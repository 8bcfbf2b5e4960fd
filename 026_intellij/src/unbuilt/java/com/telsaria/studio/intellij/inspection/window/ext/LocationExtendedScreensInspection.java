/*
 * Checks that a tag with an id in an extending screen sits at the same place in the tree as its
 * origin tag. The ancestor chains from InheritanceHelper.getParents are compared level by level. A
 * chain of different length is an error, and so is an ancestor whose name or id does not match. An
 * origin ancestor without an id that has same-named siblings is also an error, as is a direct
 * parent lacking the id its origin parent has, which gets a fix adding that id. At most one
 * problem is reported per tag.
 */
package com.telsaria.studio.intellij.inspection.window.ext;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.AddAttributeFix;
import com.telsaria.studio.intellij.inspection.fix.RemoveTagFix;
import com.telsaria.studio.intellij.util.InheritanceHelper;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import com.jgoodies.common.base.Objects;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LocationExtendedScreensInspection extends ExtendedScreensInspection {

    @Override
    protected void inspectElement(XmlTag tag, XmlTag originTag, ProblemsHolder holder) {
        String tagId = tag.getAttributeValue("id");
        if (StringUtils.isBlank(tagId)) {
            return;
        }
        List<XmlTag> tagParents = InheritanceHelper.getParents(tag, false);
        List<XmlTag> originParents = InheritanceHelper.getParents(originTag, false);

        // Different depths mean the tag cannot be at the origin's place; the error is placed on
        // its id attribute.
        if (tagParents.size() != originParents.size()) {
            registerProblem(holder, tag,
                    CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.exdendedScreens.incorectLocation"),
                    ProblemHighlightType.GENERIC_ERROR, "id");
            return;
        }

        for (int i = 0; i < tagParents.size(); i++) {
            XmlTag originParent = originParents.get(i);
            XmlTag tagParent = tagParents.get(i);
            // Only the direct parent is offered the add-id fix. E.g. an extension parent <vbox>
            // against origin <vbox id="box"> gets AddAttributeFix for id=box, and it marks the
            // parent tag itself because attrName is null.
            if (tagParent.equals(tag.getParentTag()) && elementWithoutId(tagParent, originParent)) {
                final String parentId = originParent.getAttributeValue("id");
                registerProblem(holder, tagParent,
                        CubaResourceBundle.messageWithCubaPrefix(
                                "cuba.inspections.exdendedScreens.elementWithoutId", parentId),
                        ProblemHighlightType.GENERIC_ERROR_OR_WARNING, null,
                        new AddAttributeFix("id", parentId));
                break;
            }
            // An id-less origin ancestor cannot be told apart from same-named siblings, so
            // overriding inside it is reported with a fix removing the tag.
            if (!canChangeInheritedComponent(originParent)) {
                registerProblem(holder, tag,
                        CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.exdendedScreens.canNotOverridden"),
                        ProblemHighlightType.GENERIC_ERROR, "id", new RemoveTagFix());
                break;
            }
            if (!comparePath(tagParent, originParent)) {
                registerProblem(holder, tag,
                        CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.exdendedScreens.incorectLocation"),
                        ProblemHighlightType.GENERIC_ERROR, "id");
                break;
            }
        }
    }

    private boolean elementWithoutId(XmlTag tag, XmlTag originTag) {
        return StringUtils.isNotBlank(originTag.getAttributeValue("id"))
                && StringUtils.isBlank(tag.getAttributeValue("id"));
    }

    /**
     * Tags with a non-blank id, or with no parent, always pass. Otherwise any sibling with the
     * same name fails the check: a lone <layout> passes, two <column> siblings do not.
     */
    private boolean canChangeInheritedComponent(XmlTag tag) {
        String id = tag.getAttributeValue("id");
        if (StringUtils.isNotBlank(id) || (tag.getParentTag() == null)) {
            return true;
        }
        for (XmlTag otherTag : tag.getParentTag().getSubTags()) {
            // Sibling identity is compared by reference, so the tag never matches itself.
            if (otherTag != tag && Objects.equals(otherTag.getName(), tag.getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same name and equal ids match. Same name with a blank extension id against a non-blank
     * origin id also matches, so an ancestor that merely omits the origin's id is not a location
     * error.
     */
    private boolean comparePath(XmlTag tagParent, XmlTag originParent) {
        final boolean isSameName = Objects.equals(tagParent.getName(), originParent.getName());
        final String originParentId = originParent.getAttributeValue("id");
        final String parentId = tagParent.getAttributeValue("id");
        boolean isSameIds = Objects.equals(parentId, originParentId);
        return (isSameName && isSameIds)
                || isSameName && StringUtils.isBlank(parentId) && StringUtils.isNotBlank(originParentId);
    }

    private void registerProblem(ProblemsHolder holder, XmlTag tag, String message,
                                         ProblemHighlightType type, String attrName, LocalQuickFix... quickFixes) {
        // The named attribute is marked when the tag has it, otherwise the whole tag is marked.
        XmlAttribute attr = attrName != null ? tag.getAttribute(attrName) : null;
        //noinspection ConstantConditions
        holder.registerProblem(attr != null ? attr : tag, message, type, quickFixes);
    }
}
