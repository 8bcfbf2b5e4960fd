/*
 * For tags whose names are in `CubaWindows.FRAME_TAGS` inside a window descriptor, looks up the
 * file named by the `src` attribute through the project's `SearchHelper`. When no file is found,
 * it registers a problem on the `src` attribute. The attached `CreateFrameFix` receives the
 * missing source and the directory of the descriptor being inspected.
 */
package com.telsaria.studio.intellij.inspection.window;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.CreateFrameFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.XmlSuppressableInspectionTool;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

public class IFrameSourceInspection extends XmlSuppressableInspectionTool {

    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new Visitor(holder);
    }

    class Visitor extends XmlElementVisitor {
        private ProblemsHolder holder;

        public Visitor(ProblemsHolder holder) {
            this.holder = holder;
        }

        @Override
        public void visitXmlTag(XmlTag xmlTag) {
            PsiFile file = xmlTag.getContainingFile();
            if (file == null || !(file instanceof XmlFile)) {
                return;
            }

            // The cast is safe here because the instanceof test above has already passed.
            XmlFile xmlFile = (XmlFile) file;
            if (!CubaWindows.isWindowDescriptor(xmlTag)) {
                return;
            }

            if (CubaWindows.FRAME_TAGS.contains(xmlTag.getName())) {
                inspectFrame(xmlTag, xmlFile);
            }
        }

        private void inspectFrame(XmlTag frame, XmlFile file) {
            String src = frame.getAttributeValue("src");
            // Only a missing attribute skips the lookup; an empty value is still searched for.
            if (src == null) {
                return;
            }

            PsiFile frameFile = SearchHelper.getInstance(holder.getProject()).findFile(src, PsiFile.class, true);
            if (frameFile == null) {
                XmlAttribute attribute = frame.getAttribute("src");
                // The attribute object is fetched again so the problem is anchored on `src` itself
                // rather than on the whole tag.
                if (attribute != null) {
                    // The fix is given the directory of the current descriptor, not the directory
                    // of any found file, since none exists.
                    CreateFrameFix createFrameFix = new CreateFrameFix(src, file.getContainingDirectory());
                    String message = CubaResourceBundle.messageWithCubaPrefix("cuba.inspection.frameSourceNotFound");
                    holder.registerProblem(attribute, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, createFrameFix);
                }
            }
        }
    }
}
