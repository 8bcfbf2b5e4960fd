/*
 * Flags property tags in a view that repeat a column field already supplied by a local or base
 * view. visitXmlTag accepts only view tags in view files or window descriptors. It resolves the
 * entity class from the view's class or entity attribute and passes the top-level property tags,
 * with the extends value, to checkPropertiesRecursively. That method checks each tag, then
 * descends into nested property tags, using the referenced entity and the property's own view
 * attribute as the new extends value.
 */
package com.telsaria.studio.intellij.inspection.view;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.RemoveTagFix;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.Nullable;

class UnnecessaryViewPropertyInspectionVisitor extends XmlElementVisitor {

    private ProblemsHolder holder;

    public UnnecessaryViewPropertyInspectionVisitor(ProblemsHolder holder) {
        this.holder = holder;
    }

    @Override
    public void visitXmlTag(XmlTag tag) {
        if (!CubaViews.inViewFile(tag) && !CubaWindows.isWindowDescriptor(tag))
            return;

        if (!"view".equals(tag.getName()))
            return;

        String entityClassname = CubaViews.getEntityClassValue(tag);
        String entityName = tag.getAttributeValue("entity");
        String viewExtends = tag.getAttributeValue("extends");

        // Either attribute is enough to search. With both absent, or with an entity that cannot be
        // resolved, the check ends without a report.
        if (entityClassname == null && entityName == null)
            return;

        EntitySearch entitySearch = EntitySearch.getInstance(holder.getProject());
        PsiClass entity = entitySearch.find(entityClassname, entityName);
        if (entity == null) {
            return;
        }

        XmlTag[] propertyTags = tag.findSubTags("property");

        // Check view properties against the entity
        checkPropertiesRecursively(holder, entity, viewExtends, propertyTags);
    }

    private void checkPropertiesRecursively(ProblemsHolder holder, PsiClass entity,
                                            @Nullable String extendsAttr, XmlTag[] propertyTags) {

        // Only _local and _base count. Any other value, or none, disables flagging at this level,
        // but nested levels are still walked.
        boolean isLocalView = "_local".equals(extendsAttr) || "_base".equals(extendsAttr);

        for (XmlTag propertyTag : propertyTags) {
            String propertyName = propertyTag.getAttributeValue("name");
            String propertyViewAttr = propertyTag.getAttributeValue("view");

            if (isLocalView && propertyName != null
                    && !UnnecessaryViewPropertyInspection.primitiveFieldsOutsideLocalView.contains(propertyName)) {
                // primitive property is already included by the local view - highlight it
                PsiField field = entity.findFieldByName(propertyName, true);
                // A property with sub tags of its own is left alone even when its field is a
                // column. For example, under extends="_local" a bare <property name="amount"/> on
                // a @Column field is flagged, while name="createdBy" is skipped by the exemption
                // set.
                if (field != null && isPrimitive(field) && propertyTag.getSubTags().length == 0) {
                    XmlAttribute attribute = propertyTag.getAttribute("name");
                    XmlAttributeValue value = attribute != null ? attribute.getValueElement() : null;
                    if (value != null) {
                        String message = CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.unnecessaryViewProperty.localView", propertyName);
                        LocalQuickFix quickFix = new RemoveTagFix();
                        // The problem sits on the name value, while the fix removes the whole tag.
                        holder.registerProblem(value, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, quickFix);
                    }
                }
            }

            XmlTag[] subPropertyTags = propertyTag.findSubTags("property");
            if (subPropertyTags.length > 0) {
                // Check sub properties
                EntitySearch entitySearch = EntitySearch.getInstance(holder.getProject());
                PsiClass subEntity = entitySearch.getPropertyReferenceClass(entity, propertyName);
                if (subEntity != null) {
                    // At nested levels the property's view attribute plays the part of extends, so
                    // view="_base" on a reference makes its bare column children redundant.
                    checkPropertiesRecursively(holder, subEntity, propertyViewAttr, subPropertyTags);
                }
            }
        }
    }

    private boolean isPrimitive(PsiField field) {
        // Only annotations decide here; the field's Java type is never inspected.
        return MetadataUtil.hasOneOfAnnotations(field, new String[]{"javax.persistence.Column"})
                && !MetadataUtil.hasOneOfAnnotations(field, new String[]{"javax.persistence.ManyToOne"});
    }
}
