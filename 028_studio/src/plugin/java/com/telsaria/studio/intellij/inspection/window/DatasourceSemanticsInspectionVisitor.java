/*
 * Checks datasource and optionsDatasource attributes in window descriptor XML. Each value is
 * looked up through WindowDescriptorService, using the attribute itself as context. An unresolved
 * value is reported on its value element without a quick fix.
 */
package com.telsaria.studio.intellij.inspection.window;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiFile;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

class DatasourceSemanticsInspectionVisitor extends XmlElementVisitor {

    private ProblemsHolder holder;
    final DatasourceSemanticsInspection inspection;

    public DatasourceSemanticsInspectionVisitor(DatasourceSemanticsInspection inspection, ProblemsHolder holder) {
        this.inspection = inspection;
        this.holder = holder;
    }

    public void visitXmlAttribute(XmlAttribute attribute) {
        PsiFile containingFile = attribute.getContainingFile();

        // Attributes with no containing file, or outside XML files, are ignored before the
        // descriptor check.
        if (containingFile == null || !(containingFile instanceof XmlFile))
            return;

        if (!CubaWindows.isWindowDescriptor(attribute))
            return;

        String name = attribute.getName();

        if ("datasource".equals(name) || "optionsDatasource".equals(name)) {
            checkDsAttribute(attribute);
        }
    }

    private void checkDsAttribute(XmlAttribute attribute) {
        String value = attribute.getValue();

        // An attribute with no value cannot name a datasource and is skipped.
        if (value == null) {
            return;
        }

        XmlTag datasource = WindowDescriptorService.getInstance(holder.getProject())
                .findDatasource(attribute, value);

        XmlAttributeValue valueElement = attribute.getValueElement();
        // Reports only when the lookup fails and the value element exists and covers some text;
        // the message includes the value.
        if (datasource == null && valueElement != null && !valueElement.getTextRange().isEmpty()) {
            String message = CubaResourceBundle.messageWithCubaPrefix("cuba.inspection.unableToFindDs", value);
            holder.registerProblem(valueElement, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
        }
    }
}
