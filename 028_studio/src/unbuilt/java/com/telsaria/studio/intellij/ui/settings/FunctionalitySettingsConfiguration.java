package com.telsaria.studio.intellij.ui.settings;

import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.msg.SettingsBundle;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

public class FunctionalitySettingsConfiguration extends SettingsPageController<ProjectState> {

    private JPanel mainPanel;
    private JBCheckBox oneToOneIndexField;
    private JBCheckBox newFkConstraintNamingField;
    private JBCheckBox joinedInheritanceDeleteCascadeField;

    private final Project project;

    public FunctionalitySettingsConfiguration(Project project) {
        this.project = project;

        setupUI();

        oneToOneIndexField.addActionListener(modifyListener);
        newFkConstraintNamingField.addActionListener(modifyListener);
        joinedInheritanceDeleteCascadeField.addActionListener(modifyListener);
    }

    @Nullable
    @Override
    protected ProjectState getState() {
        return project.isDefault() ? null : PluginProjectConfig.getInstance(project).getState();
    }

    @Override
    protected void validate() {
    }

    @Override
    protected void saveToState(ProjectState state) {
        state.isOneToOneIndex = oneToOneIndexField.isSelected();
        state.isNewFkConstraintNaming = newFkConstraintNamingField.isSelected();
        state.isJoinedInheritanceDeleteCascade = joinedInheritanceDeleteCascadeField.isSelected();
    }

    @Override
    protected void loadFromState(ProjectState state) {
        oneToOneIndexField.setSelected(state.isOneToOneIndex);
        newFkConstraintNamingField.setSelected(state.isNewFkConstraintNaming);
        joinedInheritanceDeleteCascadeField.setSelected(state.isJoinedInheritanceDeleteCascade);
    }

    @Override
    protected JComponent getMainPanel() {
        return mainPanel;
    }

    @Nls(capitalization = Nls.Capitalization.Title)
    public String getDisplayName() {
        return SettingsBundle.message("SettingsPage.functionalitySettingsLink");
    }

    private void setupUI() {
        JPanel rootPanel = new JPanel();
        mainPanel = rootPanel;
        rootPanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JBCheckBox oneToOneIndexBox = new JBCheckBox();
        oneToOneIndexField = oneToOneIndexBox;
        loadButtonText(oneToOneIndexBox, ResourceBundle.getBundle("messages/SettingsBundle").getString("SettingsPage.description.oneToOneIndex"));
        rootPanel.add(oneToOneIndexBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JBCheckBox newFkConstraintNamingBox = new JBCheckBox();
        newFkConstraintNamingField = newFkConstraintNamingBox;
        loadButtonText(newFkConstraintNamingBox, ResourceBundle.getBundle("messages/SettingsBundle").getString("SettingsPage.description.newFkConstraintNaming"));
        rootPanel.add(newFkConstraintNamingBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JBCheckBox joinedInheritanceDeleteCascadeBox = new JBCheckBox();
        joinedInheritanceDeleteCascadeField = joinedInheritanceDeleteCascadeBox;
        loadButtonText(joinedInheritanceDeleteCascadeBox, ResourceBundle.getBundle("messages/SettingsBundle").getString("SettingsPage.description.joinedInheritanceDeleteCascade"));
        rootPanel.add(joinedInheritanceDeleteCascadeBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        rootPanel.add(spacer1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    /**
     * @noinspection ALL
     */
    private void loadButtonText(AbstractButton component, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\u0000';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) break;
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }
}
