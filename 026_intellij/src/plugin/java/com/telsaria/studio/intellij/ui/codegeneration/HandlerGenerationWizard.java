/*
 * Runs the handler generation wizard in one of two modes. Given a map from classes to handlers, it
 * first asks for a class, then fills the handler step from that class's list when the user moves
 * on. Given a fixed list and controller class, it shows only the handler step. getSelectedClass
 * returns whichever class applies.
 */
package com.telsaria.studio.intellij.ui.codegeneration;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.generator.ui.HandlerInfo;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class HandlerGenerationWizard extends CodeGenerationWizard {

    private ChooseHandlerStep handlersStep;

    /**
     * Only set in the map mode; null when the wizard was given a fixed list.
     */
    private Map<PsiClass, List<HandlerInfo>> handlers;

    private PsiClass controllerClass;

    private ChooseClassStep chooseClassStep;

    public HandlerGenerationWizard(Project project, Map<PsiClass, List<HandlerInfo>> handlers) {
        super(CubaResourceBundle.message("generateHandler.title"), project);
        this.handlers = handlers;
        this.chooseClassStep = new ChooseClassStep(this, handlers.keySet());
        addStep(chooseClassStep);
        handlersStep = new ChooseHandlerStep(project, this);
        addStep(handlersStep);
        init();
        getHelpButton().setVisible(false);
    }

    /**
     * chooseClassStep stays null in this mode, which doNextAction and getSelectedClass both check.
     */
    public HandlerGenerationWizard(Project project, List<HandlerInfo> handlers, PsiClass controllerClass) {
        super(CubaResourceBundle.message("generateHandler.title"), project);
        handlersStep = new ChooseHandlerStep(project, this);
        this.controllerClass = controllerClass;
        handlersStep.setHandlerInfos(handlers);
        addStep(handlersStep);
        init();
        getHelpButton().setVisible(false);
    }

    public List<HandlerInfo> getHandlerInfos() {
        return handlersStep.getHandlerInfos();
    }

    /**
     * The fixed controller class wins; otherwise the class chosen in the first step is returned.
     */
    public PsiClass getSelectedClass() {
        return controllerClass != null ? controllerClass : chooseClassStep.getSelectedClass();
    }

    @Nullable
    @Override
    protected String getDimensionServiceKey() {
        return "com.telsaria.studio.intellij.ui.codegeneration.HandlerGenerationWizard";
    }

    /**
     * Refills the handler tree from the chosen class before the step changes, so the next step
     * shows the current class's handlers.
     */
    @Override
    public void doNextAction() {
        if (chooseClassStep != null) {
            handlersStep.setHandlerInfos(handlers.get(getSelectedClass()));
        }
        super.doNextAction();
    }
}
