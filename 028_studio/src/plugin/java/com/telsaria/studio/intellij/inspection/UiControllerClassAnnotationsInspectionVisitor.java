/*
 * Checks the EditedEntityContainer and LookupComponent annotations on each visited class by
 * resolving their value in the XML descriptors that the owning inspection links to the class. Two
 * separate problems can be raised on the annotation. One is for an id that matches nothing. The
 * other is for use on a controller that CubaWindows does not count as a new-style screen. Every
 * search goes through the inspection passed in, and every problem goes to the holder of the same
 * run.
 */
package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.xml.XmlTag;

class UiControllerClassAnnotationsInspectionVisitor extends JavaElementVisitor {

    /**
     * Supplies the descriptor lookup and the element search that both annotation checks use.
     */
    final UiControllerClassAnnotationsInspection inspection;

    public UiControllerClassAnnotationsInspectionVisitor(UiControllerClassAnnotationsInspection inspection,
                                                         ProblemsHolder holder) {
        this.inspection = inspection;
        this.holder = holder;
    }

    private ProblemsHolder holder;

    @Override
    public void visitClass(PsiClass pc) {
        super.visitClass(pc);

        PsiAnnotation editedEntityContainer = pc.getAnnotation("com.telsaria.cuba.gui.screen.EditedEntityContainer");
        PsiAnnotation lookupComponent = pc.getAnnotation("com.telsaria.cuba.gui.screen.LookupComponent");
        // Computed once and shared by both annotation checks below.
        boolean isNew = CubaWindows.isNewScreenController(pc);

        if (editedEntityContainer != null) {
            String containerId = CubaAnnotationUtil.getStringAttributeValue(editedEntityContainer, "value");

            // The lambda runs against each corresponding descriptor file. A null result means the
            // id matched a data container in none of them.
            XmlTag xmlTag = inspection.findElementInCorrespondingDescriptors(pc, file ->
                    inspection.descriptorElementSearch.
                            findReferencedElement(containerId, InjectableObject.Type.DATA_CONTAINER, file));
            if (xmlTag == null) {
                holder.registerProblem(editedEntityContainer,
                        CubaResourceBundle.message("cuba.inspection.editedEntityContainerNotFound"));
            }
            // This check does not depend on the lookup above, so an old-style controller with an
            // unresolved id gets both problems.
            if (!isNew) {
                holder.registerProblem(editedEntityContainer,
                        CubaResourceBundle.message("cuba.inspection.annotationPermittedOnlyInUiControllers"));
            }
        }

        if (lookupComponent != null) {
            String value = CubaAnnotationUtil.getStringAttributeValue(lookupComponent, "value");

            // Unlike the container check, a missing value attribute skips the component search
            // entirely. The controller kind check below still applies.
            if (value != null) {
                XmlTag xmlTag = inspection.findElementInCorrespondingDescriptors(pc, file ->
                        inspection.descriptorElementSearch.
                                findReferencedElement(value, InjectableObject.Type.COMPONENT, file));
                if (xmlTag == null) {
                    holder.registerProblem(lookupComponent,
                            CubaResourceBundle.message("cuba.inspection.lookupComponentNotFound"));
                }
            }

            if (!isNew) {
                holder.registerProblem(lookupComponent,
                        CubaResourceBundle.message("cuba.inspection.annotationPermittedOnlyInUiControllers"));
            }
        }
    }
}
