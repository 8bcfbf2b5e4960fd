// Stand-in for IntelliJ's com.intellij.ide.util.newProjectWizard.AddModuleWizard (not in
// kotlin-compiler): the import wizard as a dialog over the providers' steps, one after another on OK:
// a step's validate must pass, then its updateDataModel runs, and the dialog closes after the last.
package com.intellij.ide.util.newProjectWizard;

import com.intellij.ide.util.projectWizard.ModuleWizardStep;
import com.intellij.ide.util.projectWizard.WizardContext;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Disposer;
import com.intellij.projectImport.ProjectImportProvider;

import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

public class AddModuleWizard extends DialogWrapper {
    private final WizardContext context;
    private final List<ModuleWizardStep> steps = new ArrayList<>();
    private final CardLayout cards = new CardLayout();
    private final JPanel panel = new JPanel(cards);
    private int current;

    public AddModuleWizard(@Nullable Project project, String filePath, ProjectImportProvider... providers) {
        super(project);
        context = new WizardContext(project, Disposer.newDisposable());
        context.setProjectFileDirectory(filePath);
        for (ProjectImportProvider provider : providers) {
            provider.getBuilder().setFileToImport(filePath);
            steps.addAll(Arrays.asList(provider.createSteps(context)));
        }
        setTitle("Import Project");
        init();
    }

    public WizardContext getWizardContext() {
        return context;
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        for (int i = 0; i < steps.size(); i++) {
            JComponent component = steps.get(i).getComponent();
            panel.add(component == null ? new JPanel() : component, String.valueOf(i));
        }
        if (!steps.isEmpty()) {
            steps.get(0).updateStep();
        }
        return panel;
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        while (current < steps.size()) {
            ModuleWizardStep step = steps.get(current);
            try {
                if (!step.validate()) {
                    return new ValidationInfo("Check the settings of this step");
                }
            } catch (ConfigurationException e) {
                return new ValidationInfo(e.getMessage());
            }
            step.updateDataModel();
            step.onStepLeaving();
            current++;
            if (current < steps.size()) {
                steps.get(current).updateStep();
                cards.show(panel, String.valueOf(current));
                // A blank ValidationInfo keeps the dialog open on the next step, so each OK moves
                // forward one step and there is no way back; the IntelliJ wizard has Next and
                // Previous buttons instead.
                return new ValidationInfo(" ");
            }
        }
        return null;
    }
}
