/*
 * Checks property tags inside view XML against entity classes. The visitor resolves each view's
 * entity class and hands its top-level property tags to checkPropertiesRecursively. That method
 * descends through nested property tags, switching at each level to the class the property
 * references. Every problem goes through registerProblem as a generic error, placed on a named
 * attribute when the tag has one.
 */
package com.telsaria.studio.intellij.inspection.view;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.XmlSuppressableInspectionTool;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

public class ViewFileSemanticsInspection extends XmlSuppressableInspectionTool {

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        // Each visitor keeps this inspection so it can call back into the shared property check
        // and problem registration.
        return new ViewFileSemanticsInspectionVisitor(this, holder);
    }

    /**
     * A tag without a name is reported and its children are skipped. For a named tag, a view
     * attribute and child property tags both need the property to resolve to a referenced class.
     * For example, property customer with children on Order recurses into the children against
     * Customer's class. If the class is not found and both are present, two problems are
     * registered for the same tag.
     */
    final void checkPropertiesRecursively(ProblemsHolder holder, PsiClass entityClass, XmlTag[] tags) {
        for (XmlTag tag : tags) {
            String propertyName = tag.getAttributeValue("name");
            String nestedView = tag.getAttributeValue("view");

            if (propertyName == null) {
                String message = CubaResourceBundle.messageWithCubaPrefix("cuba.inspection.nameIsNotSpecified");
                registerProblem(holder, tag, message, null);
            } else {

                XmlTag[] subTags = tag.findSubTags("property");
                EntitySearch entitySearch = EntitySearch.getInstance(holder.getProject());
                if (nestedView != null) {
                    PsiClass referenceClass = entitySearch.getPropertyReferenceClass(entityClass, propertyName);
                    if (referenceClass == null) {
                        String message = CubaResourceBundle.messageWithCubaPrefix("cuba.inspection.entityPropertyNotFound", propertyName);
                        registerProblem(holder, tag, message, "view");
                    }
                }
                if (subTags.length > 0) {
                    PsiClass referenceClass = entitySearch.getPropertyReferenceClass(entityClass, propertyName);

                    if (referenceClass == null) {
                        String message = CubaResourceBundle.messageWithCubaPrefix("cuba.inspection.entityPropertyNotFound", propertyName);
                        registerProblem(holder, tag, message, null);
                    } else {
                        checkPropertiesRecursively(holder, referenceClass, subTags);
                    }
                }
            }
        }
    }

    final void registerProblem(ProblemsHolder holder, XmlTag tag, String message, String attributeName, LocalQuickFix... fixes) {
        // The problem falls back to the tag itself when no attribute is named or the tag lacks
        // that attribute.
        XmlAttribute attribute = attributeName != null ? tag.getAttribute(attributeName) : null;
        holder.registerProblem(attribute != null ? attribute : tag, message, ProblemHighlightType.GENERIC_ERROR, fixes);
    }

}
