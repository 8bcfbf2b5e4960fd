/*
 * Walks the property tags of each view tag in view files whose entity class resolves, and flags
 * properties that repeat what a _local or _base view already includes. A property is reported when
 * it names a column-mapped field that is not a many-to-one reference, has no child tags and is not
 * in the exempt set. The error sits on the name value, with a fix that removes the tag. Recursion
 * follows referenced entity classes, and each property's view attribute decides whether its
 * children are checked as local.
 */
package com.telsaria.studio.intellij.inspection.view;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.RemoveTagFix;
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
    final UnnecessaryViewPropertyInspection inspection;

    public UnnecessaryViewPropertyInspectionVisitor(UnnecessaryViewPropertyInspection inspection, ProblemsHolder holder) {
        this.inspection = inspection;
        this.holder = holder;
    }

    @Override
    public void visitXmlTag(XmlTag tag) {

        if (!CubaViews.inViewFile(tag)) {
            return;
        }

        if (!"view".equals(tag.getName())) {
            return;
        }

        String className = tag.getAttributeValue("class");
        String entityName = tag.getAttributeValue("entity");
        String viewExtends = tag.getAttributeValue("extends");

        // A view without class or entity is skipped silently here.
        if (className == null && entityName == null) {
            return;
        }

        EntitySearch entitySearch = EntitySearch.getInstance(holder.getProject());
        PsiClass psiClass = entitySearch.find(className, entityName);

        if (psiClass == null) {
            return;
        }

        XmlTag[] tags = tag.findSubTags("property");
        checkPropertiesRecursively(holder, psiClass, viewExtends, tags);

    }

    private void checkPropertiesRecursively(ProblemsHolder holder, PsiClass entityClass, @Nullable String extendsValue, XmlTag[] tags) {
        // Recomputed at each level. For example, property customer with view="_local" makes its
        // child property tags follow the local rule, whatever the outer view extends.
        boolean localView = "_local".equals(extendsValue) || "_base".equals(extendsValue);
        for (XmlTag tag : tags) {
            String propertyName = tag.getAttributeValue("name");
            String nestedView = tag.getAttributeValue("view");

            if (localView && propertyName != null) {
                if (!UnnecessaryViewPropertyInspection.primitiveFieldsOutsideLocalView.contains(propertyName)) {
                    // Passing true also searches fields inherited from superclasses.
                    PsiField field = entityClass.findFieldByName(propertyName, true);
                    // A property with child tags is not reported, even for a matching field.
                    if (field != null && isPrimitive(field) && tag.getSubTags().length == 0) {
                        XmlAttribute attribute = tag.getAttribute("name");
                        XmlAttributeValue value = attribute != null ? attribute.getValueElement() : null;

                        // Without a name value element there is nothing to anchor the problem to,
                        // so none is registered.
                        if (value != null) {
                            String message = CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.unnecessaryViewProperty.localView", propertyName);
                            RemoveTagFix fix = new RemoveTagFix();
                            holder.registerProblem(value, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, fix);
                        }
                    }
                }
            }

            XmlTag[] subTags = tag.findSubTags("property");

            // Subtrees are followed regardless of whether the current level is local.
            if (subTags.length > 0) {
                EntitySearch entitySearch = EntitySearch.getInstance(holder.getProject());
                PsiClass referenceClass = entitySearch.getPropertyReferenceClass(entityClass, propertyName);

                // When the referenced class cannot be resolved, the subtree is skipped without a
                // report.
                if (referenceClass != null) {
                    checkPropertiesRecursively(holder, referenceClass, nestedView, subTags);
                }
            }
        }
    }

    // column-mapped fields that are not many-to-one references
    private boolean isPrimitive(PsiField field) {
        // For example, a field with only @Column counts. A field with both @Column and @ManyToOne,
        // or without @Column, does not.
        return MetadataUtil.hasOneOfAnnotations(field, "javax.persistence.Column") &&
                !MetadataUtil.hasOneOfAnnotations(field, "javax.persistence.ManyToOne");
    }
}
