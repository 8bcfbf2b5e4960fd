/*
 * Edits the JDK choice of a CubaRunConfiguration through one JDK combo box with a setup button
 * attached. createUIComponents builds both controls. resetEditorFrom loads the configuration's jdk
 * value into the combo, and applyEditorTo writes the combo's selection back to that same field, so
 * the two methods form a round trip over one shared value. createEditor returns the panel field as
 * it stands.
 */
package com.telsaria.studio.intellij.runconfiguration;

import com.intellij.openapi.externalSystem.service.execution.ExternalSystemJdkUtil;
import com.intellij.openapi.externalSystem.service.ui.ExternalSystemJdkComboBox;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.projectRoots.JavaSdk;
import com.intellij.openapi.roots.ui.configuration.ProjectStructureConfigurable;
import com.intellij.openapi.roots.ui.configuration.projectRoot.ProjectSdksModel;
import com.intellij.openapi.ui.FixedSizeButton;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class CubaConfigurationSettingsEditor extends SettingsEditor<CubaRunConfiguration> {

    /**
     * Project whose SDK model backs the setup button; it may be null or disposed, in which case
     * createUIComponents uses the default project instead.
     */
    private Project project;

    private JPanel panel;
    private ExternalSystemJdkComboBox jdkComboBox;
    private FixedSizeButton jdkSetupButton;

    public CubaConfigurationSettingsEditor(Project project) {
        this.project = project;
    }

    @Override
    protected void resetEditorFrom(@NotNull CubaRunConfiguration cubaRunConfiguration) {
        jdkComboBox.refreshData(cubaRunConfiguration.jdk);
    }

    @Override
    protected void applyEditorTo(@NotNull CubaRunConfiguration cubaRunConfiguration) {
        cubaRunConfiguration.jdk = jdkComboBox.getSelectedValue();
    }

    private void createUIComponents() {
        jdkComboBox = new ExternalSystemJdkComboBox();
        jdkSetupButton = new FixedSizeButton(jdkComboBox);

        jdkComboBox.withoutJre();
        // Fills the list with the JAVA_HOME entry selected before any configuration is loaded;
        // resetEditorFrom later refreshes it with the stored value.
        jdkComboBox.refreshData(ExternalSystemJdkUtil.USE_JAVA_HOME, null);

        if (jdkSetupButton != null) {
            Project actualProject = project == null || project.isDisposed() ? ProjectManager.getInstance().getDefaultProject()
                    : project;

            ProjectSdksModel jdks = ProjectStructureConfigurable.getInstance(actualProject).getProjectJdksModel();
            // The predicate passes only items that are JavaSdk instances.
            jdkComboBox.setSetupButton(jdkSetupButton, jdks, null, sdk -> sdk instanceof JavaSdk);
        }
    }

    @NotNull
    @Override
    protected JComponent createEditor() {
        return panel;
    }
}
