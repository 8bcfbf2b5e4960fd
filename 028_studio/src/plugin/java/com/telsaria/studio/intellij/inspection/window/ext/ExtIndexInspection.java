/*
 * Checks the ext:index attribute on the child tags of an extended screen element against the
 * number of child tags of its matched ancestor element. The namespace URI bound to the 'ext'
 * prefix on the file's root tag is looked up first; without it no index attribute can be found, so
 * the check is skipped.
 */
package com.telsaria.studio.intellij.inspection.window.ext;

import com.google.common.primitives.Ints;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.RemoveAttributeFix;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * In extended screens, ext:index of the new element should not be greater than components count in ancestor file
 */
public class ExtIndexInspection extends ExtendedScreensInspection {
    @Override
    protected void inspectElement(XmlTag currentElement, XmlTag ancestorElement, ProblemsHolder holder) {
        XmlTag[] currentSubTags = currentElement.getSubTags();
        // A leaf element has no children that could carry an index.
        if(currentSubTags.length == 0){
            return;
        }
        String extNs = getExtNs(currentElement);
        if(StringUtils.isBlank(extNs)){
            return;
        }
        // Counted once per element; this count is the upper bound for every child's index.
        int ancestorSubTags = ancestorElement.getSubTags().length;
        for (XmlTag subTag : currentSubTags) {
            // The lookup uses the namespace URI rather than the prefix.
            XmlAttribute extIndexAttribute = subTag.getAttribute("index", extNs);
            if(extIndexAttribute == null){
                continue;
            }
            String extIndexValueStr = extIndexAttribute.getValue();
            if(extIndexValueStr == null){
                continue;
            }
            // tryParse yields null for non-numeric text. The valid range runs from 0 to the
            // ancestor child count inclusive: with 3 ancestor children, "3" passes, while "4",
            // "-1" and "abc" are reported.
            Integer extIndexValue = Ints.tryParse(extIndexValueStr);
            if(extIndexValue == null || extIndexValue < 0 || extIndexValue > ancestorSubTags){
                String message = CubaResourceBundle.messageWithCubaPrefix(
                        "cuba.inspections.extendedScreens.incorrectExtIdx", ancestorSubTags
                );
                LocalQuickFix fix = new RemoveAttributeFix(RemoveAttributeFix.Mode.CONFLICT);
                holder.registerProblem(
                        extIndexAttribute, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, fix
                );
            }
        }
    }

    @Nullable
    private String getExtNs(XmlTag element) {
        XmlFile xmlFile = (XmlFile) element.getContainingFile();
        if(xmlFile == null){
            return null;
        }
        XmlTag rootTag = xmlFile.getRootTag();
        if(rootTag == null){
            return null;
        }
        // 1.4.32's XmlTag has no getNamespaceByPrefix; the root tag has no ancestors, so its own
        // declarations bind the prefix.
        return rootTag.getLocalNamespaceDeclarations().get("ext");
    }
}
