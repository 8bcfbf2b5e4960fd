/*
 * Runs the install-delegate wizard in one of two forms. Given a map from classes to their install
 * points, a class-choosing step comes first, and doNextAction loads the chosen class's points into
 * the install-point step. Given a fixed class and its list, only the install-point step exists and
 * it is filled at once. getSelectedClass serves both forms and is also read by the step when it
 * looks up documentation.
 */
package com.telsaria.studio.intellij.ui.codegeneration.installdelegate;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.generator.ui.InstallPoint;
import com.telsaria.studio.intellij.ui.codegeneration.ChooseClassStep;
import com.telsaria.studio.intellij.ui.codegeneration.CodeGenerationWizard;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class InstallDelegateWizard extends CodeGenerationWizard {

    private final ChooseInstallPointStep installPointStep;

    /**
     * Set only by the single-step constructor; when null, the class comes from chooseClassStep
     * instead.
     */
    private PsiClass controllerClass;

    private Map<PsiClass, List<InstallPoint>> installPoints;

    /**
     * Null in the single-step form, which is how doNextAction and getSelectedClass tell the two
     * forms apart.
     */
    private ChooseClassStep chooseClassStep;

    public InstallDelegateWizard(Project project,
                                 Map<PsiClass, List<InstallPoint>> installPoints) {
        super(CubaResourceBundle.message("installDelegate.title"), project);

        this.installPoints = installPoints;

        // The classes offered for choice are exactly the map's keys.
        chooseClassStep = new ChooseClassStep(this, installPoints.keySet());
        addStep(chooseClassStep);

        installPointStep = new ChooseInstallPointStep(project, this);
        addStep(installPointStep);
        // Called only after every step has been added.
        init();
        getHelpButton().setVisible(false);
    }

    public InstallDelegateWizard(Project project, List<InstallPoint> installPoints,
                                 PsiClass controllerClass) {
        super(CubaResourceBundle.message("installDelegate.title"), project);

        installPointStep = new ChooseInstallPointStep(project, this);
        this.controllerClass = controllerClass;
        installPointStep.setInstallPoints(installPoints);
        addStep(installPointStep);
        init();
        getHelpButton().setVisible(false);
    }

    public List<InstallPoint> getInstallPoints() {
        return installPointStep.getInstallPoints();
    }

    public PsiClass getSelectedClass() {
        // In the single-step form controllerClass is non-null, so the null chooseClassStep is
        // never dereferenced.
        return controllerClass != null ? controllerClass : chooseClassStep.getSelectedClass();
    }

    @Nullable
    protected String getDimensionServiceKey() {
        return "com.telsaria.studio.intellij.ui.codegeneration.installdelegate.InstallDelegateWizard";
    }

    @Override
    public void doNextAction() {
        // The tree is reloaded each time Next is pressed, and before super moves on, so the
        // install-point step already holds the chosen class's points when it appears.
        if (chooseClassStep != null) {
            installPointStep.setInstallPoints(installPoints.get(getSelectedClass()));
        }
        super.doNextAction();
    }
}
