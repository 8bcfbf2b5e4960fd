/*
 * Dialog wizard for picking events to subscribe to for a class. When given a map of candidate
 * classes, it adds a class-choosing step before the event step unless the map has exactly one
 * entry. The event tree is filled with the chosen class's subscriptions when Next is pressed, or
 * at construction when there is a single class. After the dialog closes, getTargetClass and
 * getSubscriptions report the choice.
 */
package com.telsaria.studio.intellij.ui.codegeneration.subscribeevent;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.generator.ui.Subscription;
import com.telsaria.studio.intellij.ui.codegeneration.ChooseClassStep;
import com.telsaria.studio.intellij.ui.codegeneration.CodeGenerationWizard;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class SubscribeEventWizard extends CodeGenerationWizard {

    private ChooseEventStep chooseEventStep;
    private ChooseClassStep chooseClassStep;
    private Map<PsiClass, List<Subscription>> subscriptions;
    private Project project;
    private PsiClass targetClass;

    public SubscribeEventWizard(Project project, Map<PsiClass, List<Subscription>> subscriptions) {
        super(CubaResourceBundle.message("implementEventHandler.title"), project);
        this.subscriptions = subscriptions;
        this.project = project;
        // Any size other than one puts a class-choosing step first; its tree is then filled later
        // in doNextAction.
        if (subscriptions.size() != 1) {
            Set<PsiClass> classes = subscriptions.keySet();
            chooseClassStep = new ChooseClassStep(this, classes);
            addStep(chooseClassStep);
        }
        chooseEventStep = new ChooseEventStep(project, this);
        if (chooseClassStep == null) {
            // The map has exactly one entry here, so its first key is the only class.
            targetClass = subscriptions.keySet().iterator().next();
            chooseEventStep.setSubscriptions(subscriptions.get(targetClass));
        }
        addStep(chooseEventStep);

        init();
        getHelpButton().setVisible(false);
    }

    /**
     * No class step and no targetClass are set here, so getTargetClass returns null for wizards
     * built this way.
     */
    public SubscribeEventWizard(Project project, List<Subscription> subscriptions) {
        super(CubaResourceBundle.message("implementEventHandler.title"), project);
        this.project = project;
        chooseEventStep = new ChooseEventStep(project, this);
        chooseEventStep.setSubscriptions(subscriptions);
        addStep(chooseEventStep);

        init();
        getHelpButton().setVisible(false);
    }


    @Nullable
    @Override
    protected String getDimensionServiceKey() {
        // Key under which the platform remembers this dialog's size and position.
        return "com.telsaria.studio.intellij.ui.codegeneration.subscribeevent.SubscribeEventWizard";
    }

    @Override
    public void doNextAction() {
        if (chooseClassStep != null) {
            // Refilling before advancing means returning to the class step and picking another
            // class replaces the event tree with that class's subscriptions.
            chooseEventStep.setSubscriptions(subscriptions.get(chooseClassStep.getSelectedClass()));
        }
        super.doNextAction();
    }

    public PsiClass getTargetClass() {
        return chooseClassStep != null ? chooseClassStep.getSelectedClass() : targetClass;
    }

    public List<Subscription> getSubscriptions() {
        return chooseEventStep.getSubscriptions();
    }

}
