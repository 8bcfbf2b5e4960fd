package com.telsaria.studio.intellij.inspection.window;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

class InappropriateDescriptorApiInspection$Visitor extends XmlElementVisitor {

    private ProblemsHolder holder;

    InappropriateDescriptorApiInspection$Visitor(ProblemsHolder holder) {
        this.holder = holder;
    }

    @Override
    public void visitXmlElement(XmlElement element) {
        final PsiFile containingFile = element.getContainingFile();
        // Only elements of XML window descriptors are checked.
        if (!(containingFile instanceof XmlFile) || !CubaWindows.isWindowDescriptor(element)) {
            return;
        }

        // The descriptor kind picks the list: UI controller descriptors get the legacy-only
        // detectors, all other descriptors the new-only ones.
        if (CubaWindows.isUiControllerDescriptor((XmlFile)containingFile)) {
            inspect(InappropriateDescriptorApiInspection.onlyLegacyScreenElements, element);
        } else {
            inspect(InappropriateDescriptorApiInspection.onlyNewScreenElements, element);
        }
        // Hands the element on to the base visitor's handling after this inspection.
        super.visitXmlElement(element);
    }

    private void inspect(Collection<InappropriateDescriptorApiInspection$InvalidXmlDetector> collection,
            @NotNull XmlElement element) {
        for (InappropriateDescriptorApiInspection$InvalidXmlDetector detector : collection) {
            if (detector.pattern.accepts(element)) {
                PsiElement target = element;
                if (element instanceof XmlTag) {
                    // For tags the target is narrowed to the start tag name element instead of the
                    // whole tag.
                    target = CubaXmlUtil.getStartTagNameElement((XmlTag) element, element);
                }
                // No highlight type or fix is given, and every matching detector adds its own
                // problem.
                holder.registerProblem(target, detector.message);
            }
        }
    }
}
