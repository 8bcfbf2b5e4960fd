package com.telsaria.studio.intellij.action.creation.template.cuba;

import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.model.TemplateStep;
import com.telsaria.studio.intellij.action.creation.template.CreateFromTemplateWizard;
import com.telsaria.studio.intellij.action.creation.template.TemplateWizardContext;
import com.intellij.openapi.project.Project;

import java.util.List;

/**
 * Wires the generic template wizard to screen creation. The constructor sets the dialog title and
 * passes in a new, empty ScreenCreateModel that the wizard fills. For each template step, the
 * override builds a ScreenCreationForm from the project and the inherited context, model and step.
 * isFront always returns false.
 */
public class CreateScreenWizard extends CreateFromTemplateWizard<ScreenCreateModel> {

    public CreateScreenWizard(Project project, List<CommonTemplate> templates, TemplateWizardContext context) {
        super(project, templates, "Create CUBA Screen", context, new ScreenCreateModel());
    }

    @Override
    protected ScreenCreationForm createTemplateForm(CommonTemplate selectedTemplate, TemplateStep step) {
        return new ScreenCreationForm.Builder(getProject(), context, model, step).build();
    }

    @Override
    protected boolean isFront() {
        return false;
    }
}
