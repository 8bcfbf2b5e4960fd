// Stand-in for IntelliJ's com.intellij.ide.projectWizard.ProjectSettingsStep (not in kotlin-compiler):
// the wizard's settings step: the project name field, the project folder, and the fields and
// components module builders add, laid out one under another.
package com.intellij.ide.projectWizard;

import com.intellij.ide.util.projectWizard.ModuleNameLocationSettings;
import com.intellij.ide.util.projectWizard.ModuleWizardStep;
import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.ide.util.projectWizard.WizardContext;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectSettingsStep extends ModuleWizardStep implements SettingsStep {
    private final WizardContext context;
    private final JTextField nameField = new JTextField();
    private final JTextField locationField = new JTextField();
    private final JPanel panel = new JPanel(new GridBagLayout());
    private int rows;

    public ProjectSettingsStep(@NotNull WizardContext context) {
        this.context = context;
        nameField.setText(context.getProjectName() == null ? "" : context.getProjectName());
        locationField.setText(context.getProjectFileDirectory() == null ? "" : context.getProjectFileDirectory());
        addSettingsField("Project name:", nameField);
        addSettingsField("Project location:", locationField);
    }

    @Override
    public WizardContext getContext() {
        return context;
    }

    @Override
    public void addSettingsField(@NotNull String label, @NotNull JComponent field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = rows++;
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(field, c);
    }

    @Override
    public void addSettingsComponent(@NotNull JComponent component) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = rows++;
        c.gridwidth = 2;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(component, c);
    }

    @Nullable
    @Override
    public JTextField getModuleNameField() {
        return nameField;
    }

    @Nullable
    public ModuleNameLocationSettings getModuleNameLocationSettings() {
        // Each call builds a new view over the two project fields, so setting the module name here
        // changes the project name; the IntelliJ step keeps its own module name and content root
        // fields.
        return new ModuleNameLocationSettings() {
            @NotNull
            @Override
            public String getModuleName() {
                return nameField.getText();
            }

            @Override
            public void setModuleName(@NotNull String moduleName) {
                nameField.setText(moduleName);
            }

            @NotNull
            @Override
            public String getModuleContentRoot() {
                return locationField.getText();
            }

            @Override
            public void setModuleContentRoot(@NotNull String path) {
                locationField.setText(path);
            }
        };
    }

    @Override
    public JComponent getComponent() {
        return panel;
    }

    /**
     * Copies both fields into the context as typed; this stub has no validate() override, unlike
     * the IntelliJ step, which checks the name and location first.
     */
    @Override
    public void updateDataModel() {
        context.setProjectName(nameField.getText());
        context.setProjectFileDirectory(locationField.getText());
    }
}
