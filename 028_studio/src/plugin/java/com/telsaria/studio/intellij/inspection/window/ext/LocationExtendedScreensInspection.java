/*
 * Checks that an element with an id in an extended screen sits at the same place as its ancestor
 * counterpart. The parent lists of both tags, as returned by InheritanceHelper.getParents, are
 * compared position by position. The first failing position yields one problem and ends the check:
 * a wrong location, a missing id on the direct parent, or an inherited component that cannot be
 * overridden.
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

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * It handles locations for elements in extended screens. For every element in the extended screen should be info
 * about his position in the ancestor file and tag and attributes should be relevant.
 */
public class LocationExtendedScreensInspection extends ExtendedScreensInspection {
    @Override
    protected void inspectElement(XmlTag currentElement, XmlTag ancestorElement, ProblemsHolder holder) {
        // Elements without an id are not checked.
        if(StringUtils.isBlank(currentElement.getAttributeValue("id"))){
            return;
        }

        List<XmlTag> allWithoutIds = InheritanceHelper.getParents(currentElement, false);
        final List<XmlTag> inheritedAllWithoutIds = InheritanceHelper.getParents(ancestorElement, false);
        // Lists of different length cannot line up position by position, so this is reported at
        // once on the element's id attribute.
        if(allWithoutIds.size() != inheritedAllWithoutIds.size()){
            registerProblem(holder, currentElement,
                    CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.exdendedScreens.incorectLocation"),
                    ProblemHighlightType.GENERIC_ERROR, "id");
            return;
        }

        for (int i = 0; i < allWithoutIds.size(); i++) {
            XmlTag inheritedXmlTag = inheritedAllWithoutIds.get(i);
            XmlTag xmlTag = allWithoutIds.get(i);
            // Only the direct parent is asked to copy the ancestor's id. With an ancestor <vbox
            // id="main"> and a current parent <vbox>, the fix adds id="main". No attribute name is
            // passed, so the problem sits on the parent tag.
            if(xmlTag.equals(currentElement.getParentTag()) && elementWithoutId(xmlTag, inheritedXmlTag)){
                String inheritedId = inheritedXmlTag.getAttributeValue("id");
                registerProblem(holder, xmlTag,
                        CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.exdendedScreens.elementWithoutId", inheritedId),
                        ProblemHighlightType.GENERIC_ERROR_OR_WARNING, null, new AddAttributeFix("id", inheritedId));
                return;
            }
            if(!canChangeInheritedComponent(inheritedXmlTag)){
                registerProblem(holder, currentElement,
                        CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.exdendedScreens.canNotOverridden"),
                        ProblemHighlightType.GENERIC_ERROR, "id", new RemoveTagFix());
                return;
            }
            if (!comparePath(xmlTag, inheritedXmlTag) ) {
                registerProblem(holder, currentElement,
                        CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.exdendedScreens.incorectLocation"),
                        ProblemHighlightType.GENERIC_ERROR, "id");
                return;
            }
        }
    }

    /**
     * True when the ancestor tag has an id that the current tag lacks.
     */
    private boolean elementWithoutId(XmlTag xmlTag, XmlTag inheritedXmlTag) {
        return StringUtils.isNotBlank(inheritedXmlTag.getAttributeValue("id"))
                && StringUtils.isBlank(xmlTag.getAttributeValue("id"));
    }

    /**
     * An ancestor tag without an id can only be matched by name, which is ambiguous when a sibling
     * shares that name; two unnamed <hbox> siblings, for example, make either one non-overridable.
     * The identity check skips the tag itself.
     */
    private boolean canChangeInheritedComponent(XmlTag xmlTag) {
        if(StringUtils.isNotBlank(xmlTag.getAttributeValue("id"))) {
            return true;
        }
        XmlTag parentTag = xmlTag.getParentTag();
        if(parentTag == null){
            return true;
        }
        for (XmlTag tag : parentTag.getSubTags()) {
            if(tag != xmlTag && Objects.equals(tag.getName(), xmlTag.getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * A position matches when the tag names agree and either the ids are equal, two missing ids
     * counting as equal, or only the ancestor has an id. For example, <vbox> against <vbox
     * id="main"> matches, while <hbox> against <vbox> does not.
     */
    private boolean comparePath(XmlTag xmlTag, XmlTag inheritedXmlTag) {
        boolean isTagEqual = ObjectUtils.equals(xmlTag.getName(), inheritedXmlTag.getName());
        String inheritedId = inheritedXmlTag.getAttributeValue("id");
        String id = xmlTag.getAttributeValue("id");
        boolean isIdEquals = ObjectUtils.equals(id, inheritedId);
        return (isTagEqual && isIdEquals) ||
                (isTagEqual && StringUtils.isBlank(id) && StringUtils.isNotBlank(inheritedId));
    }

    private void registerProblem(ProblemsHolder holder, XmlTag currentElement, String message,
                                 ProblemHighlightType errorType, String attribute, LocalQuickFix... fixes) {
        // Anchors the problem on the named attribute when it is present, otherwise on the whole
        // tag.
        XmlAttribute overriddenAttribute = attribute != null ? currentElement.getAttribute(attribute) : null;
        holder.registerProblem((overriddenAttribute != null ? overriddenAttribute : currentElement), message, errorType, fixes);
    }
}
