/*
 * Checks dataContainer and optionsContainer attributes in window descriptor XML. Each value is
 * looked up as a data container in the attribute's own file through WindowDescriptorService. An
 * unresolved value is reported on its value element. A quick fix to create the container is
 * offered only when the value is not blank.
 */
package com.telsaria.studio.intellij.inspection.window;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.CreateDataContainerFix;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang.StringUtils;

class DataContainerSemanticsInspectionVisitor extends XmlElementVisitor {

    private ProblemsHolder holder;
    final DataContainerSemanticsInspection inspection;

    public DataContainerSemanticsInspectionVisitor(DataContainerSemanticsInspection inspection, ProblemsHolder holder) {
        this.inspection = inspection;
        this.holder = holder;
    }

    public void visitXmlAttribute(XmlAttribute attribute) {

        // This check makes the XmlFile cast in checkDcAttribute valid.
        if (!(attribute.getContainingFile() instanceof XmlFile))
            return;

        if (!CubaWindows.isWindowDescriptor(attribute))
            return;

        String name = attribute.getName();

        if ("dataContainer".equals(name) || "optionsContainer".equals(name)) {
            checkDcAttribute(attribute);
        }
    }

    private void checkDcAttribute(XmlAttribute attribute) {
        String value = attribute.getValue();

        // An attribute written without a value yields null and is skipped.
        if (value == null) {
            return;
        }

        WindowDescriptorService windowDescriptorService = WindowDescriptorService.getInstance(holder.getProject());

        XmlTag dataContainer = windowDescriptorService.findDataContainer((XmlFile) attribute.getContainingFile(), value);

        XmlAttributeValue valueElement = attribute.getValueElement();
        // No problem is raised when the value element is absent or covers no text.
        if (dataContainer == null && valueElement != null && !valueElement.getTextRange().isEmpty()) {
            String message = CubaResourceBundle.messageWithCubaPrefix("cuba.inspection.unableToFindDc", value);

            // A blank value such as " " gets the error without the create fix, since there is no
            // name to create.
            if (StringUtils.isNotBlank(valueElement.getValue())) {
                holder.registerProblem(valueElement, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, new CreateDataContainerFix());
            } else {
                holder.registerProblem(valueElement, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
            }
        }
    }
}
