/*
 * Reports dataContainer and optionsContainer attributes in window descriptors whose value names no
 * data container that WindowDescriptorService can find in the same file. The problem is placed on
 * the attribute value, and a CreateDataContainerFix is offered only when that value is not blank.
 */
package com.telsaria.studio.intellij.inspection.window;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.CreateDataContainerFix;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang3.StringUtils;

class DataContainerSemanticsInspectionVisitor extends XmlElementVisitor {

    private ProblemsHolder holder;

    public DataContainerSemanticsInspectionVisitor(ProblemsHolder holder) {
        this.holder = holder;
    }

    @Override
    public void visitXmlAttribute(XmlAttribute attribute) {
        // The XmlFile test must come first, because checkDcAttribute later casts the containing
        // file to XmlFile.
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
        String dc = attribute.getValue();
        if (dc == null)
            return;

        XmlFile xmlFile = (XmlFile) attribute.getContainingFile();
        WindowDescriptorService service = WindowDescriptorService.getInstance(holder.getProject());
        // The lookup is scoped to this file; a found tag ends the check with no report.
        XmlTag xmlTag = service.findDataContainer(xmlFile, dc);
        if (xmlTag == null) {
            XmlAttributeValue attributeValue = attribute.getValueElement();
            // A value element with an empty text range has nothing to highlight, so it is skipped.
            if (attributeValue != null && !attributeValue.getTextRange().isEmpty()) {

                String message = CubaResourceBundle.messageWithCubaPrefix("cuba.inspection.unableToFindDc", dc);
                // A blank value such as dataContainer="" still gets the message but no fix, since
                // there is no name to create a container for.
                if (StringUtils.isNotBlank(attributeValue.getValue())) {
                    LocalQuickFix fix = new CreateDataContainerFix();
                    holder.registerProblem(attributeValue, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, fix);
                } else {
                    holder.registerProblem(attributeValue, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
                }
            }
        }
    }
}
