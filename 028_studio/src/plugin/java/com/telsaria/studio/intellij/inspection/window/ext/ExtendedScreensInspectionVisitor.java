/*
 * Walks a window descriptor that inherits from another screen. Each of its tags is paired with the
 * ancestor tag found by InheritanceHelper, and every pair goes to the owning inspection's
 * inspectElement.
 */
package com.telsaria.studio.intellij.inspection.window.ext;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.util.InheritanceHelper;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlTag;

/**
 * Visitor that check every element for extended screen and register problem.
 */
class ExtendedScreensInspectionVisitor extends XmlElementVisitor {
    final ExtendedScreensInspection inspection;

    ProblemsHolder holder;

    public ExtendedScreensInspectionVisitor(ExtendedScreensInspection inspection, ProblemsHolder holder) {
        this.inspection = inspection;
        this.holder = holder;
    }

    @Override
    public void visitXmlDocument(XmlDocument document) {
        if(!CubaWindows.isWindowDescriptor(document)){
            return;
        }

        final XmlTag inheritanceAncestorRootTag = InheritanceHelper.getInheritanceAncestorRootTag(document);
        // Without a resolvable ancestor screen there is nothing to compare, so the file is left
        // unchecked.
        if(inheritanceAncestorRootTag == null || document.getRootTag() == null){
            return;
        }
        // Starting from the root's children means the root tag itself is never passed to
        // inspectElement.
        document.getRootTag().acceptChildren(new XmlRecursiveElementVisitor() {
            @Override
            public void visitXmlTag(XmlTag currentElement) {
                // Recursing first means descendants are inspected before their parent tag.
                super.visitXmlTag(currentElement);
                XmlTag ancestorElement = InheritanceHelper.findAncestorElement(inheritanceAncestorRootTag, currentElement);
                // Tags with no counterpart in the ancestor are skipped.
                if(ancestorElement == null){
                    return;
                }
                inspection.inspectElement(currentElement, ancestorElement, holder);
            }
        });
    }
}
