/*
 * Reports the root 'extends' attribute of a window descriptor when the inherited root tag cannot
 * be resolved, and offers a quick fix that removes the attribute. Only the document level is
 * visited, so each file yields at most one problem.
 */
package com.telsaria.studio.intellij.inspection.window.ext;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.XmlInheritanceProcessor;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.RemoveAttributeFix;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlTag;

/**
 * Check extends screen if exist super window
 */
class AssembleBaseScreenInspectionVisitor extends XmlElementVisitor {
    final AssembleBaseScreenInspection inspection;

    private ProblemsHolder holder;
    private XmlInheritanceProcessor xmlInheritanceProcessor;

    public AssembleBaseScreenInspectionVisitor(AssembleBaseScreenInspection inspection, ProblemsHolder holder) {
        this.inspection = inspection;
        this.holder = holder;
        // Resolved once per visitor from the holder's project and reused for every document this
        // visitor sees.
        xmlInheritanceProcessor = XmlInheritanceProcessor.getInstance(holder.getProject());
    }

    @Override
    public void visitXmlDocument(XmlDocument document) {
        XmlTag rootTag = document.getRootTag();
        // Files that are not window descriptors are ignored, and so are documents with no root
        // tag.
        if(rootTag == null || !CubaWindows.isWindowDescriptor(document)){
            return;
        }
        XmlAttribute extendsAttribute = rootTag.getAttribute("extends");
        if(extendsAttribute == null){
            return;
        }
        // A null result is the only failure case; an 'extends' whose ancestor resolves is accepted
        // as it is.
        XmlTag ancestorRoot = xmlInheritanceProcessor.getInheritedRootTag(document);
        if(ancestorRoot == null){
            String message = CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.assembleBaseScreen.wrong");
            LocalQuickFix fix = new RemoveAttributeFix(RemoveAttributeFix.Mode.CONFLICT);
            // The problem is anchored on the attribute itself, so the removal fix targets exactly
            // that attribute.
            holder.registerProblem(extendsAttribute, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, fix);
        }
    }
}
