/*
 * Checks the index attribute on each child of an extending screen's tag, looked up in the
 * namespace bound to the ext prefix on the file's root tag. The value must parse as an integer
 * from 0 up to the origin tag's child count inclusive; anything else is reported with a quick fix
 * that removes the attribute. Tags without children and files whose root declares no ext prefix
 * are skipped.
 */
package com.telsaria.studio.intellij.inspection.window.ext;

import com.google.common.primitives.Ints;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.RemoveAttributeFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class ExtIndexInspection extends ExtendedScreensInspection {
    @Override
    protected void inspectElement(XmlTag tag, XmlTag originTag, ProblemsHolder holder) {
        final XmlTag[] subTags = tag.getSubTags();
        if (subTags.length == 0) {
            return;
        }
        final String ns = getExtNs(tag);
        if (StringUtils.isBlank(ns)) {
            return;
        }

        // The upper bound is inclusive: with 3 origin children, indexes 0 to 3 pass, while 4 or -1
        // are reported.
        final int subTagsOfOriginCount = originTag.getSubTags().length;
        for (XmlTag subTag : subTags) {
            XmlAttribute index = subTag.getAttribute("index", ns);
            if (index != null && index.getValue() != null) {
                // Ints.tryParse yields null for non-numeric text such as "abc", which is reported
                // the same way as an out-of-range number.
                Integer value = Ints.tryParse(index.getValue());
                if (value == null || value < 0 || value > subTagsOfOriginCount) {
                    //noinspection ConstantConditions
                    holder.registerProblem(index,
                            CubaResourceBundle.messageWithCubaPrefix(
                                    "cuba.inspections.extendedScreens.incorrectExtIdx", subTagsOfOriginCount),
                            ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                            new RemoveAttributeFix(RemoveAttributeFix.Mode.CONFLICT));
                }
            }
        }
    }

    @Nullable
    private String getExtNs(XmlTag tag) {
        XmlFile file = (XmlFile) tag.getContainingFile();
        if (file == null) {
            return null;
        }

        XmlTag rootTag = file.getRootTag();
        if (rootTag == null) {
            return null;
        }

        // Null here when the root declares no ext prefix, which makes inspectElement return
        // without checking.
        return rootTag.getNamespaceByPrefix("ext");
    }
}
