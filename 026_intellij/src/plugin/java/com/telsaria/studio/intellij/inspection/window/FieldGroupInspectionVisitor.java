/*
 * Routes XML tags to the field group checks. Only tags in an XML file that CubaWindows treats as a
 * window descriptor pass, and each fieldGroup tag among them goes to the duplicate check and then
 * the column check.
 */
package com.telsaria.studio.intellij.inspection.window;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

class FieldGroupInspectionVisitor extends XmlElementVisitor {

    private ProblemsHolder holder;
    final FieldGroupInspection inspection;

    public FieldGroupInspectionVisitor(FieldGroupInspection inspection, ProblemsHolder holder) {
        this.inspection = inspection;
        this.holder = holder;
    }

    @Override
    public void visitXmlTag(XmlTag tag) {
        // The instanceof test runs first so the descriptor test only sees tags from XML files.
        if (!(tag.getContainingFile() instanceof XmlFile)) {
            return;
        } else if (!CubaWindows.isWindowDescriptor(tag)) {
            return;
        }

        String tagName = tag.getName();

        if ("fieldGroup".equals(tagName)) {
            inspection.inspectDuplicateField(tag, holder);
            inspection.inspectFieldOutColumn(tag, holder);
        }
    }
}
