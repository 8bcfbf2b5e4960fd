/*
 * Dialog wizard that runs two steps in order, first the module and event-type choice, then the
 * event, package and class selection. It holds the state the steps share: the first step writes
 * type and module, and the second reads them together with the optional existing class and entity,
 * then stores the finished model. OK validates with the second step's checks and stays open while
 * any fail.
 */
package com.telsaria.studio.intellij.action.creation.eventListener;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.ide.wizard.AbstractWizard;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.psi.PsiClass;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SubscribeToEventWizard extends AbstractWizard<SubscribeToEventWizardStep>{

    private CubaModule cubaModule;

    private PsiClass psiClass;
    private EventType type;
    private EventListenerModel model;
    private SelectEventStep selectEventStep;
    @Nullable
    private Entity entity;

    /**
     * The entity is assigned after the delegated constructor returns. SelectEventStep reads it
     * only in _init and when generating names.
     */
    public SubscribeToEventWizard(Project project, CubaModule cubaModule, @Nullable Entity entity) {
        this(project, cubaModule, (PsiClass) null);
        this.entity = entity;
    }

    /**
     * Same as the constructor below, with the class and module parameters in swapped order.
     */
    public SubscribeToEventWizard(Project project, PsiClass selectedClass, CubaModule cubaModule) {
        this(project, cubaModule, selectedClass);
    }

    public SubscribeToEventWizard(Project project, CubaModule cubaModule, PsiClass selectedClass) {
        super("Subscribe to Event", project);
        this.psiClass = selectedClass;
        this.cubaModule = cubaModule;

        // Kept in a field so doValidateAll can delegate to it.
        selectEventStep = new SelectEventStep(project, this);

        addStep(new SelectEventTypeStep(project, this, cubaModule, selectedClass));
        addStep(selectEventStep);

        init();
        getHelpButton().setVisible(false);
        // Arguments mean not the last step, can go next, and is the first step.
        updateButtons(false, true, true);
    }

    @Override
    protected void doOKAction(){
        // When any check fails, startTrackingValidation keeps the dialog open and re-checks as the
        // user edits; otherwise the dialog closes normally.
        List<ValidationInfo> info = doValidateAll();
        if(!info.isEmpty()) startTrackingValidation();
        else super.doOKAction();
    }

    @Override
    protected String getDimensionServiceKey() {
        // Side effect: sets the dialog size to 538 by 440 whenever the dimension key is requested.
        setSize(538,440);
        return "com.telsaria.studio.intellij.action.creation.eventListener.SubscribeToEventWizard";
    }
    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        return selectEventStep.doValidateAll();
    }

    @Nullable
    @Override
    protected String getHelpID() {
        return null;
    }

    public EventType getEventType() {
        return type;
    }

    public PsiClass getPsiClass() {
        return psiClass;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    public void setModel(EventListenerModel model) {
        this.model = model;
    }

    public EventListenerModel getModel() {
        return model;
    }

    public CubaModule getCubaModule() {
        return cubaModule;
    }

    public void setCubaModule(CubaModule cubaModule) {
        this.cubaModule = cubaModule;
    }

    @Nullable
    public Entity getEntity() {
        return entity;
    }
}
