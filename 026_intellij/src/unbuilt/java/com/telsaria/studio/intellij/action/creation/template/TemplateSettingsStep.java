/*
 * Wizard step that hosts one settings form for a single template step. _init places the form in
 * the panel and activates it. _commit first lets the components of properties assigned to this
 * step commit themselves and then commits the form. Validation and confirmations are delegated to
 * the form.
 */
package com.telsaria.studio.intellij.action.creation.template;

import com.telsaria.studio.backend.model.TemplateProperty;
import com.telsaria.studio.backend.model.TemplateStep;
import com.intellij.openapi.ui.ValidationInfo;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class TemplateSettingsStep extends CreateFromTemplateWizardStep {
    private CreateFromTemplateWizard wizard;
    private JPanel myPanel;
    private BaseTemplateCreationForm<?> form;
    private final TemplateStep templateStep;

    public TemplateSettingsStep(CreateFromTemplateWizard wizard, BaseTemplateCreationForm<?> form, TemplateStep templateStep) {
        this.wizard = wizard;
        this.form = form;
        this.templateStep = templateStep;

        myPanel = new JPanel(new BorderLayout());
    }

    @Override
    public void _init() {
        // Cleared first so that entering the step again does not add the form a second time.
        myPanel.removeAll();
        myPanel.add(form.getComponent(), BorderLayout.CENTER);
        form.activate();
    }

    @Override
    public JComponent getPreferredFocusedComponent() {
        return form == null ? null : form.getPreferredFocusedComponent();
    }

    @Override
    public void _commit(boolean finishChosen) {
        List<TemplateProperty> properties = wizard.getModel().getTemplate().getProperties();

        for (TemplateProperty property : properties) {
            // Only properties assigned to this step are checked. Their components that implement
            // the commit interface run before form.commit.
            if (property.getStep().equals(templateStep)) {
                JComponent component = form.getComponent(property.getCode());
                if (component instanceof CommitCurrentStepScreenComponentAction) {
                    ((CommitCurrentStepScreenComponentAction) component).commitCurrentStep();
                }
            }
        }

        form.commit();
    }

    @Override
    public ValidationInfo doValidate() {
        return form.doValidate();
    }

    @Override
    public boolean doConfirmations() {
        return form.doConfirmations();
    }

    @Override
    public JComponent getComponent() {
        return myPanel;
    }

    BaseTemplateCreationForm<?> getForm() {
        return form;
    }
}
