/*
 * Checks each method carrying the Install annotation and registers problems on its name
 * identifier. It reports a method outside a screen controller, an installation point that cannot
 * be resolved although a target component is required, or a point that fails the inspection's
 * shape check. It also reports a descriptor-based target whose component cannot be found in the
 * controller's descriptors. The owning inspection is held for its shape check and its descriptor
 * search.
 */
package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.action.insight.InstalledMethodsUtils;
import com.telsaria.studio.intellij.generator.ui.Target;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.xml.XmlTag;

class InvalidInstalledDelegateInspectionVisitor extends JavaElementVisitor {

    final InvalidInstalledDelegateInspection inspection;
    private ProblemsHolder holder;

    InvalidInstalledDelegateInspectionVisitor(InvalidInstalledDelegateInspection inspection, ProblemsHolder holder) {
        this.inspection = inspection;
        this.holder = holder;
    }

    @Override
    public void visitMethod(PsiMethod installedMethod) {
        PsiIdentifier nameIdentifier = installedMethod.getNameIdentifier();

        // Every problem here is anchored on the name identifier, so a method without one is
        // skipped entirely.
        if (nameIdentifier == null) {
            return;
        }

        PsiAnnotation installAnnotation = installedMethod.getAnnotation("com.telsaria.cuba.gui.screen.Install");

        if (installAnnotation == null) {
            return;
        }

        PsiClass psiClass = installedMethod.getContainingClass();

        // check that @Install method is located within CUBA screen controller class
        if (!CubaWindows.isScreenController(psiClass)) {
            // No return follows this report, so the installation-point and component checks still
            // run for a method outside a screen controller.
            holder.registerProblem(
                    nameIdentifier,
                    CubaResourceBundle.message("cuba.inspection.installedDelegateInvalidClass"));
        }

        boolean targetComponentRequired = InstalledMethodsUtils.isInstallTargetComponentIsRequired(installedMethod);

        PsiMethod installationPoint = InstalledMethodsUtils.findInstalledMethodInstallationPoint(installedMethod);

        // An unresolved installation point is reported only when a target component is required;
        // otherwise a null point passes silently.
        if (installationPoint == null) {
            if (targetComponentRequired) {
                holder.registerProblem(
                        nameIdentifier,
                        CubaResourceBundle.message("cuba.inspection.installedDelegateUnknownInstallPoint"));
            }
        } else if (inspection.isInvalidInstallationPoint(installationPoint)) {
            holder.registerProblem(
                    nameIdentifier,
                    CubaResourceBundle.message("cuba.inspection.installedDelegateInvalidInstallationPoint"));
        }

        // The descriptor lookup needs a non-null, descriptor-based target and a resolved component
        // id; if any is missing, the lookup is skipped without reporting a problem.
        if (targetComponentRequired) {
            Target target = Target.findFromPsiAnnotation(installAnnotation);
            String componentId = InstalledMethodsUtils.findComponentId(installedMethod);

            if (target != null && target.isDescriptorBased() && componentId != null) {
                // The lambda is run against each descriptor file handed in by
                // findElementInCorrespondingDescriptors, searching it for the element that
                // componentId and target refer to; a null result is reported as a UI component
                // that could not be found.
                XmlTag uiComponent = inspection.findElementInCorrespondingDescriptors(psiClass, descriptorFile ->
                        inspection.descriptorElementSearch
                                .findReferencedElementByTarget(componentId, target, descriptorFile));

                if (uiComponent == null) {
                    holder.registerProblem(
                            nameIdentifier,
                            CubaResourceBundle.message("cuba.inspection.installedDelegateUnableToFindUiComponent"));
                }
            }
        }
    }
}
