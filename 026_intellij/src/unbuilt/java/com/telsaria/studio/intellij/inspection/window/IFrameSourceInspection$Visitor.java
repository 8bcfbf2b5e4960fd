/*
 * Reports frame tags in CUBA window descriptors whose src attribute names a file that SearchHelper
 * cannot find, and attaches a CreateFrameFix built from the src value and the descriptor's
 * directory. visitXmlTag keeps only XML window descriptors and tag names listed in
 * CubaWindows.FRAME_TAGS, then inspectFrame performs the lookup.
 */
package com.telsaria.studio.intellij.inspection.window;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.CreateFrameFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiFile;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

class IFrameSourceInspection$Visitor extends XmlElementVisitor {

    private ProblemsHolder holder;

    public IFrameSourceInspection$Visitor(ProblemsHolder holder) {
        this.holder = holder;
    }

    @Override
    public void visitXmlTag(XmlTag tag) {
        final PsiFile containingFile = tag.getContainingFile();
        if (containingFile == null || !(containingFile instanceof XmlFile) || !CubaWindows.isWindowDescriptor(tag)) {
            return;
        }
        XmlFile xmlFile = (XmlFile) containingFile;

        if (CubaWindows.FRAME_TAGS.contains(tag.getName())) {
            inspectFrame(tag, xmlFile);
        }
    }

    private void inspectFrame(XmlTag tag, XmlFile file) {
        final String attributeValue = tag.getAttributeValue("src");
        // Frame tags without a src attribute are not checked.
        if (attributeValue == null) {
            return;
        }

        // The lookup uses the raw src value, and a problem is registered on the src attribute only
        // when the lookup yields null.
        if (SearchHelper.getInstance(holder.getProject()).findFile(attributeValue, PsiFile.class, true) == null) {
            final XmlAttribute attribute = tag.getAttribute("src");
            if (attribute == null) {
                return;
            }
            CreateFrameFix fix = new CreateFrameFix(attributeValue, file.getContainingDirectory());
            final String message = CubaResourceBundle.messageWithCubaPrefix("cuba.inspection.frameSourceNotFound");

            holder.registerProblem(attribute, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, fix);
        }
    }
}
