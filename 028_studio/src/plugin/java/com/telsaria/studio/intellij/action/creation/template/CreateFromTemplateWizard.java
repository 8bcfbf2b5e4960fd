/*
 * Multi-step wizard for creating something from a template: a gallery step for picking a template,
 * a settings step whose form comes from formFactory, and, for non-front templates, a
 * localized-messages step. Next and Finish both point validationDelegate at the current step and
 * run doValidateAll. On failure they start validation tracking, which keeps re-checking that same
 * step; on success the wizard moves on. The gallery stores its choice through setSelectedTemplate,
 * and isLastStep uses that choice to decide whether the messages step is skipped.
 */
package com.telsaria.studio.intellij.action.creation.template;

import com.telsaria.studio.backend.model.CommonTemplate;
import com.intellij.ide.wizard.AbstractWizard;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.util.Function;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateFromTemplateWizard extends AbstractWizard<CreateFromTemplateWizardStep> {
    private final Project project;
    private final TemplateSettingsStep settingsStep;
    private ValidationDelegate validationDelegate;
    private CommonTemplate selectedTemplate;

    public CreateFromTemplateWizard(Project project, List<CommonTemplate> templates, boolean isFrontTemplate,
                                    Function<CommonTemplate, BaseTemplateCreationForm> formFactory) {
        super(isFrontTemplate ? "Create Front Component" : "Create CUBA Screen", project);
        this.project = project;

        TemplateGalleryStep galleryStep = new TemplateGalleryStep(this, templates, isFrontTemplate);
        addStep(galleryStep);
        settingsStep = new TemplateSettingsStep(this, formFactory);
        addStep(settingsStep);
        // The messages step is added only for non-front templates.
        if (!isFrontTemplate)
            addStep(new LocMessagesStep(this));

        init();
        // hide help button
        getHelpButton().setVisible(false);

        // Marks the wizard as not on its last step and on its first step. Next is enabled only
        // when the gallery already has a selection.
        updateButtons(false, galleryStep.getSelectedTemplate() != null, true);
    }

    @Nullable
    @Override
    protected String getHelpID() {
        return null;
    }

    @Override
    protected void doNextAction() {
        // The current step becomes the validation source for doValidateAll and for the tracking
        // that may start below.
        validationDelegate = getCurrentStepObject();
        if (!doValidateAll().isEmpty()) {
            startTrackingValidation();
        } else {
            // The delegate is cleared after validation passes, so stale errors from this step do
            // not follow the user to the next one.
            validationDelegate = null;
            // A step can still stop the move, for example with a confirmation dialog, after
            // validation has passed.
            if (getCurrentStepObject().doConfirmations()) {
                super.doNextAction();
            }
        }
    }

    @Override
    protected void doPreviousAction() {
        // Going back clears the delegate, so pending validation errors never block the previous
        // step.
        validationDelegate = null;
        super.doPreviousAction();
    }

    @Override
    protected void doOKAction() {
        validationDelegate = getCurrentStepObject();
        if (!doValidateAll().isEmpty()) {
            startTrackingValidation();
        } else {
            super.doOKAction();
        }
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        // With no delegate set there is nothing to check, so the result is empty.
        if (validationDelegate == null) {
            return Collections.emptyList();
        }
        ValidationInfo info = validationDelegate.doValidate();
        return info == null ? Collections.emptyList() : Collections.singletonList(info);
    }

    @Override
    protected String getDimensionServiceKey() {
        // This key stores the dialog's size and position between openings.
        return "com.telsaria.studio.intellij.action.creation.template.CreateFromTemplateWizard";
    }

    public CommonTemplate getSelectedTemplate() {
        return selectedTemplate;
    }

    public void setSelectedTemplate(CommonTemplate selectedTemplate) {
        this.selectedTemplate = selectedTemplate;
    }

    public Project getProject() {
        return this.project;
    }

    /**
     * The cast is unchecked, so the caller must ask for the form type that formFactory actually
     * created.
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseTemplateCreationForm> T getTemplateSettingsForm() {
        return (T) settingsStep.getForm();
    }

    @Override
    protected boolean isLastStep() {
        CommonTemplate selectedTemplate = getSelectedTemplate();
        // With nothing selected the wizard is never on its last step.
        if (selectedTemplate == null) {
            return false;
        }
        if (selectedTemplate.getMessages().isEmpty()) {
            // A template with an empty message list finishes on the settings step (index 1),
            // skipping the messages step.
            return getCurrentStep() == 1; // second step is last one if there are no messages
        } else {
            return super.isLastStep();
        }
    }

    public interface ValidationDelegate {
        ValidationInfo doValidate();
    }
}
