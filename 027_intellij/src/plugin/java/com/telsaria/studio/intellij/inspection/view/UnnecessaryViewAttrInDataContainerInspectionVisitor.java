/*
 * Visits tags in window descriptors and flags the view attribute of an instance or collection tag
 * that also contains a nested view tag, offering a fix that removes the attribute.
 */
package com.telsaria.studio.intellij.inspection.view;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.RemoveAttributeFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;

class UnnecessaryViewAttrInDataContainerInspectionVisitor extends XmlElementVisitor {

    private ProblemsHolder holder;

    public UnnecessaryViewAttrInDataContainerInspectionVisitor(ProblemsHolder holder) {
        this.holder = holder;
    }

    @Override
    public void visitXmlTag(XmlTag tag) {
        if (!CubaWindows.isWindowDescriptor(tag))
            return;

        // Check elements of window descriptors <instance>, <collection>
        String tagName = tag.getName();
        if (!"instance".equals(tagName)
                && !"collection".equals(tagName)) {
            return;
        }

        // Without a view attribute there is nothing to remove, so the nested view is never looked
        // up.
        XmlAttribute viewAttribute = tag.getAttribute("view");
        if (viewAttribute == null)
            return;

        // A nested view element makes the view attribute unnecessary
        XmlTag viewDescriptor = tag.findFirstSubTag("view");
        if (viewDescriptor != null) {
            // The message includes the attribute's current value. For example, view="_local"
            // beside a nested view puts _local in the warning, and the problem is anchored on the
            // attribute itself.
            String msg = CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.unnecessaryViewAttrInDataContainerInspection.warnMsg", viewAttribute.getValue());
            holder.registerProblem(viewAttribute, msg, ProblemHighlightType.GENERIC_ERROR, new RemoveAttributeFix(RemoveAttributeFix.Mode.UNNECESSARY));
        }
    }
}
