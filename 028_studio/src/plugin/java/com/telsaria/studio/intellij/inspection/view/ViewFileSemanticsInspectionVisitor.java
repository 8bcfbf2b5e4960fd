/*
 * Visits XML tags and validates view tags in view files. It requires class or entity and reports a
 * missing name. It then resolves the entity class and passes the top-level property tags to the
 * inspection's recursive check.
 */
package com.telsaria.studio.intellij.inspection.view;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiClass;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.xml.XmlTag;

class ViewFileSemanticsInspectionVisitor extends XmlElementVisitor {

    private ProblemsHolder holder;
    final ViewFileSemanticsInspection inspection;

    public ViewFileSemanticsInspectionVisitor(ViewFileSemanticsInspection inspection, ProblemsHolder holder) {
        this.inspection = inspection;
        this.holder = holder;
    }

    @Override
    public void visitXmlTag(XmlTag tag) {

        // Tags outside view files and tags other than view are ignored.
        if (!CubaViews.inViewFile(tag)) {
            return;
        }

        if (!"view".equals(tag.getName())) {
            return;
        }

        String className = tag.getAttributeValue("class");
        String entityName = tag.getAttributeValue("entity");
        String viewName = tag.getAttributeValue("name");

        // With neither attribute no entity can be found, so checking stops after this error.
        if (className == null && entityName == null) {
            String message = CubaResourceBundle.messageWithCubaPrefix("cuba.inspection.classOrEntityRequired");
            holder.registerProblem(tag, message, ProblemHighlightType.GENERIC_ERROR);
            return;
        }

        // A missing name is reported, but the property checks below still run.
        if (viewName == null) {
            String message = CubaResourceBundle.messageWithCubaPrefix("cuba.inspection.viewNameMissing");
            inspection.registerProblem(holder, tag, message, null);
        }

        EntitySearch entitySearch = EntitySearch.getInstance(holder.getProject());
        PsiClass psiClass = entitySearch.find(className, entityName);
        XmlTag[] tags = tag.findSubTags("property");

        // An entity that cannot be resolved is not reported here; its properties are simply not
        // checked.
        if (psiClass == null) {
            return;
        }

        inspection.checkPropertiesRecursively(holder, psiClass, tags);
    }

}
