/*
 * Wizard step that shows a settings form for the template picked earlier, creating one form per
 * template on first use and reusing it after that. Validation, confirmations, focus and commit all
 * go to the current form; commit makes it write its values into the selected template.
 */
package com.telsaria.studio.intellij.action.creation.template;

import com.telsaria.studio.backend.model.CommonTemplate;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.util.Function;
import com.intellij.util.containers.FactoryMap;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class TemplateSettingsStep extends CreateFromTemplateWizardStep {

    private CreateFromTemplateWizard wizard;
    private Map<CommonTemplate, BaseTemplateCreationForm> forms;
    private JPanel myPanel;
    private BaseTemplateCreationForm form;

    public TemplateSettingsStep(CreateFromTemplateWizard wizard,
                                Function<CommonTemplate, BaseTemplateCreationForm> formSupplier) {
        this.wizard = wizard;
        // FactoryMap calls formSupplier on the first get for a template and caches the result, so
        // coming back with the same template shows the same form with its entries kept.
        this.forms = FactoryMap.create(formSupplier);
        myPanel = new JPanel(new BorderLayout());
    }

    @Override
    public void _init() {
        // form stays null until _init runs, so the methods that delegate to it need this call
        // first.
        form = forms.get(wizard.getSelectedTemplate());
        // Removes the previous template's form so only the current one is shown.
        myPanel.removeAll();
        myPanel.add(form.getComponent(), BorderLayout.CENTER);
    }

    @Override
    public void _commit(boolean finishChosen) {
        form.fillTemplate(wizard.getSelectedTemplate());
    }

    @Override
    public JComponent getPreferredFocusedComponent() {
        return form.getPreferredFocusedComponent();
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

    BaseTemplateCreationForm getForm() {
        return form;
    }
}
