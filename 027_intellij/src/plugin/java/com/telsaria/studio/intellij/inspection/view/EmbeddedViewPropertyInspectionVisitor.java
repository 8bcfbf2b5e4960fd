/*
 * Checks each "view" tag found in view files or window descriptors: its entity is resolved from a
 * class or entity-name attribute, and its property subtags go to the inspection's
 * embedded-property check, which reports through the shared holder.
 */
package com.telsaria.studio.intellij.inspection.view;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiClass;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.xml.XmlTag;

class EmbeddedViewPropertyInspectionVisitor extends XmlElementVisitor {

    private EmbeddedViewPropertyInspection inspection;
    private ProblemsHolder holder;

    public EmbeddedViewPropertyInspectionVisitor(EmbeddedViewPropertyInspection inspection, ProblemsHolder holder) {
        this.inspection = inspection;
        this.holder = holder;
    }

    @Override
    public void visitXmlTag(XmlTag tag) {
        if (!CubaViews.inViewFile(tag) && !CubaWindows.isWindowDescriptor(tag))
            return;

        if (!"view".equals(tag.getName()))
            return;

        // A view needs only one of the two attributes; both are passed to the search, so one may
        // be null.
        String entityClassname = CubaViews.getEntityClassValue(tag);
        String entityName = tag.getAttributeValue("entity");
        if (entityClassname == null && entityName == null)
            return;

        PsiClass entity = EntitySearch.getInstance(holder.getProject()).find(entityClassname, entityName);
        // An entity that cannot be resolved is skipped silently, so this visitor reports nothing
        // for it.
        if (entity == null)
            return;

        // Only direct property subtags are passed; deeper nesting is left to the inspection.
        inspection.checkEmbeddedProperty(holder, entity, tag.findSubTags("property"));
    }
}
