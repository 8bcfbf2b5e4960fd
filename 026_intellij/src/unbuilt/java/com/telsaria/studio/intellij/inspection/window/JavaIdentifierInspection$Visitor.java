package com.telsaria.studio.intellij.inspection.window;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.ConvertToJavaIdentifierFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiFile;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

class JavaIdentifierInspection$Visitor extends XmlElementVisitor {

    private ProblemsHolder holder;

    public JavaIdentifierInspection$Visitor(ProblemsHolder holder) {
        this.holder = holder;
    }

    @Override
    public void visitXmlTag(XmlTag tag) {
        final PsiFile containingFile = tag.getContainingFile();
        if (!(containingFile instanceof XmlFile)) {
            return;
        }

        if (!CubaWindows.isWindowDescriptor(tag)) {
            return;
        }

        final XmlAttribute attribute = tag.getAttribute("id");
        // validate returns true for skipped tags, so only a non-blank id that fails the identifier
        // check is reported.
        if (attribute == null || JavaIdentifierInspection.validate(tag)) {
            return;
        }

        final String message = CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.javaIdentifier.wrong",
                attribute.getValue());
        // The problem sits on the id attribute and offers conversion to a Java identifier.
        holder.registerProblem(attribute, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, new ConvertToJavaIdentifierFix());
    }

}
