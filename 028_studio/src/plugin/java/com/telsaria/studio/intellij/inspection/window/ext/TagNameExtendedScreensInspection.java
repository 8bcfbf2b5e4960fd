/*
 * Reports an element with an id whose tag name differs from that of its matched ancestor element,
 * and offers a fix that renames it to the ancestor's tag name.
 */
package com.telsaria.studio.intellij.inspection.window.ext;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.ChangeTagNameFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.xml.XmlTag;
import com.jgoodies.common.base.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * During extending screens we should use a correct screen element name that is defined in the extended screen file
 */
public class TagNameExtendedScreensInspection extends ExtendedScreensInspection {
    @Override
    protected void inspectElement(XmlTag currentElement, XmlTag ancestorElement, ProblemsHolder holder) {
        // Elements without an id are skipped.
        if(StringUtils.isBlank(currentElement.getAttributeValue("id"))){
            return;
        }
        // For example, <button id="ok"> against an ancestor <linkButton id="ok"> is reported, and
        // the fix renames it to linkButton.
        if(!Objects.equals(currentElement.getName(), ancestorElement.getName())){
            holder.registerProblem(currentElement,
                    CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.exdendedScreens.incorectTagName"),
                    ProblemHighlightType.GENERIC_ERROR_OR_WARNING, new ChangeTagNameFix(ancestorElement.getName()));
        }
    }
}
