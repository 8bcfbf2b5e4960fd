/*
 * A project settings page with three checkboxes, each copied to and from one boolean flag of
 * ProjectState. The constructor builds the Swing panel first and only then attaches the
 * modifyListener field to each checkbox, because the boxes are null until setupUI runs.
 * loadFromState fills the boxes from a state and saveToState writes their selections back.
 * getState supplies the project's stored state, or null for the default project.
 */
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
    private final Project project;

    private JPanel mainPanel;
    private JBCheckBox oneToOneIndexField;
    private JBCheckBox newFkConstraintNamingField;
    private JBCheckBox joinedInheritanceDeleteCascadeField;

    public FunctionalitySettingsConfiguration(Project project) {
        this.project = project;
        setupUI();
        {
            // The same modifyListener is attached to all three boxes, so every toggle of any of
            // them reaches it.
            oneToOneIndexField.addActionListener(modifyListener);
            newFkConstraintNamingField.addActionListener(modifyListener);
            joinedInheritanceDeleteCascadeField.addActionListener(modifyListener);
        }
    }

    @Nullable
    @Override
    protected ProjectState getState() {
        // For the default project no PluginProjectConfig instance is looked up and null is
        // returned.
        return project.isDefault() ? null : PluginProjectConfig.getInstance(project).getState();
    }

    /**
     * Left empty: every combination of the three checkbox values is accepted.
     */
    @Override
    protected void validate() {
    }

    @Override
    protected void saveToState(ProjectState state) {
        // Each flag takes the box's current selection, the inverse of loadFromState below; the two
        // methods must list the same three fields in matching pairs.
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

    @Nls
    public String getDisplayName() {
        return SettingsBundle.message("SettingsPage.functionalitySettingsLink");
    }

    private void setupUI() {
        mainPanel = new JPanel();
        // Four rows and one column: rows 0 to 2 hold the checkboxes and row 3 holds a vertical
        // spacer.
        mainPanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        oneToOneIndexField = new JBCheckBox();
        // The label comes from the messages/SettingsBundle resource bundle; getString throws
        // MissingResourceException if the key is absent, so the page cannot be built without it.
        loadButtonText(oneToOneIndexField, ResourceBundle.getBundle("messages/SettingsBundle").getString("SettingsPage.description.oneToOneIndex"));
        // Fills its row horizontally with a fixed vertical size policy, so each box stretches in
        // width only.
        mainPanel.add(oneToOneIndexField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        newFkConstraintNamingField = new JBCheckBox();
        loadButtonText(newFkConstraintNamingField, ResourceBundle.getBundle("messages/SettingsBundle").getString("SettingsPage.description.newFkConstraintNaming"));
        mainPanel.add(newFkConstraintNamingField, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        joinedInheritanceDeleteCascadeField = new JBCheckBox();
        loadButtonText(joinedInheritanceDeleteCascadeField, ResourceBundle.getBundle("messages/SettingsBundle").getString("SettingsPage.description.joinedInheritanceDeleteCascade"));
        mainPanel.add(joinedInheritanceDeleteCascadeField, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        // The spacer takes the free vertical space below the boxes, keeping them packed at the top
        // of the page.
        mainPanel.add(spacer1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    // Strips '&' markers from the text; the first marked character becomes the mnemonic, "&&" yields a literal '&'
    private void loadButtonText(AbstractButton component, String text) {
        // Example: "A&&B&c" gives the text "A&Bc" with mnemonic 'c' at index 3, because the
        // doubled '&' is kept once and "A&B" is already in result when 'c' is reached.
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                // A '&' as the last character is dropped and ends the scan.
                if (i == text.length()) break;
                // Only the first single marker sets the mnemonic; later markers are still stripped
                // but ignored. In "&&" the second '&' fails this test and is appended as plain
                // text.
                if (! haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    // Index in the stripped text, where the marked character is about to be
                    // appended.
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
