package com.telsaria.studio.intellij.ui.modelgeneration.screens;

import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.MappingEntity;
import com.telsaria.studio.backend.model.MenuConfig;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.menu.MenuItem;
import com.telsaria.studio.backend.model.menu.PsiMenuItem;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.ui.modelgeneration.GenerateModelStep;
import com.telsaria.studio.intellij.ui.modelgeneration.GenerateModelWizard;
import com.intellij.ide.wizard.CommitStepException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import one.util.streamex.StreamEx;

import org.jdesktop.swingx.combobox.ListComboBoxModel;

public class ScreensStep extends GenerateModelStep {
    private JPanel mainPanel;
    private JBCheckBox createStandardScreensFlag;
    private JBCheckBox legacyScreensCheckBox;
    private ComboBox<CubaModule> moduleComboBox;
    private JBTextField packageField;
    private ComboBox<MenuItem> menuComboBox;
    private JPanel tablePanel;

    private List<MappingEntity> entities;
    private EntityScreensTableModel model;
    private EntityScreensTable table;

    public ScreensStep(Project project, GenerateModelWizard wizard) {
        super(project, wizard);

        StudioProject projectComponent = StudioProject.getInstance(project);
        createStandardScreensFlag.setSelected(true);
        createStandardScreensFlag.addActionListener(e -> {
            boolean screensEnabled = createStandardScreensFlag.isSelected();
            legacyScreensCheckBox.setEnabled(screensEnabled);
            moduleComboBox.setEnabled(screensEnabled);
            packageField.setEnabled(screensEnabled);
            menuComboBox.setEnabled(screensEnabled);
            model.setScreensColumnEditable(screensEnabled);
            table.clearSelection();
        });
        CubaModuleManager cubaModuleManager = CubaModuleManager.getInstance(project);
        List<CubaModule> availableModules = StreamEx.of(CubaModule.WEB, CubaModule.DESKTOP, CubaModule.GUI)
                .filter(m -> cubaModuleManager.getModuleRoot(m) != null)
                .toImmutableList();
        moduleComboBox.setModel(new ListComboBoxModel<>(availableModules));
        packageField.setText(projectComponent.getRootPackage() + "." + CubaModule.WEB.getModuleName());

        initMenuComboBox(projectComponent);

        model = new EntityScreensTableModel();
        table = new EntityScreensTable(model);
        ToolbarDecorator decorator = ToolbarDecorator.createDecorator(table);
        decorator.disableAddAction();
        decorator.disableRemoveAction();
        tablePanel.add(decorator.createPanel());
    }

    private void initMenuComboBox(StudioProject projectModel) {
        List<MenuConfig> menuConfigs = projectModel.getMenus();
        if (menuConfigs.isEmpty()) {
            return;
        }

        // collect distinct sub-menus with a non-empty id
        List<MenuItem> items = new ArrayList<>();
        PsiMenuItem.create(menuConfigs.get(0).getRoot().getConfigItem()).traverse(i -> {
            if (items.stream().noneMatch(it -> Objects.equals(i.getId(), it.getId()))
                    && StringUtil.isNotEmpty(i.getId()) && i.isSubMenu()) {
                items.add(i);
            }
            return true;
        });

        if (!items.isEmpty()) {
            menuComboBox.addItem(null);
            for (MenuItem item : items) {
                menuComboBox.addItem(item);
            }
            menuComboBox.setSelectedItem(items.get(0));
        }
    }

    @Override
    public boolean inputIsValid() {
        return true;
    }

    public void _init() {
        boolean legacyProject = wizard.projectIsLegacy();
        legacyScreensCheckBox.setSelected(legacyProject || wizard.isCreateLegacyScreens());
        legacyScreensCheckBox.setEnabled(!legacyProject);
        legacyScreensCheckBox.setVisible(!legacyProject);

        entities = StreamEx.of(wizard.getEntities())
                .map(MappingEntity::new)
                .toImmutableList();
        StreamEx.of(entities)
                .filter(EntityModel::isEmbeddable)
                .forEach(e -> e.setStandardScreensType(MappingEntity.StandardScreensType.NONE));
        model.setData(StreamEx.of(entities)
                .remove(EntityModel::isEmbeddable)
                .toList());
    }

    @Override
    public void commitOnPreviousAction() {
        try {
            commitOnNextAction(false);
        } catch (CommitStepException ignored) {
        }
    }

    @Override
    public void commitOnNextAction(boolean forward) throws CommitStepException {
        for (MappingEntity entity : model.getData()) {
            if (entity.getStandardScreensType() == null) {
                entity.setStandardScreensType(MappingEntity.StandardScreensType.BROWSER_AND_EDITOR);
            }
        }

        CubaModule module = (CubaModule) moduleComboBox.getSelectedItem();
        wizard.setEntities(entities);
        wizard.setCreateScreens(createStandardScreensFlag.isSelected());
        wizard.setCreateLegacyScreens(legacyScreensCheckBox.isSelected());
        wizard.setModule(CubaModuleManager.getInstance(project).getModuleMain(module));
        wizard.setPackageName(packageField.getText());
        wizard.setMenu((PsiMenuItem) menuComboBox.getSelectedItem());
    }

    public JComponent getComponent() {
        return mainPanel;
    }

    {
// GUI initializer generated by IntelliJ IDEA GUI Designer
// >>> IMPORTANT!! <<<
// DO NOT EDIT OR ADD ANY CODE HERE!
$$$setupUI$$$();
}

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(6, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        moduleComboBox = new ComboBox();
        mainPanel.add(moduleComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(200, -1), null));
        final Spacer spacer1 = new Spacer();
        mainPanel.add(spacer1, new GridConstraints(0, 2, 5, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JBLabel label1 = new JBLabel();
        $$$loadLabelText$$$(label1, ResourceBundle.getBundle("messages/DbfirstBundle").getString("StandardScreensPanel.inModule"));
        mainPanel.add(label1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JBLabel label2 = new JBLabel();
        $$$loadLabelText$$$(label2, ResourceBundle.getBundle("messages/DbfirstBundle").getString("StandardScreensPanel.package"));
        mainPanel.add(label2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        packageField = new JBTextField();
        mainPanel.add(packageField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(200, -1), null));
        final JBLabel label3 = new JBLabel();
        $$$loadLabelText$$$(label3, ResourceBundle.getBundle("messages/DbfirstBundle").getString("StandardScreensPanel.menu"));
        mainPanel.add(label3, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        menuComboBox = new ComboBox();
        mainPanel.add(menuComboBox, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(200, -1), null));
        tablePanel = new JPanel();
        tablePanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(tablePanel, new GridConstraints(5, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        createStandardScreensFlag = new JBCheckBox();
        $$$loadButtonText$$$(createStandardScreensFlag, ResourceBundle.getBundle("messages/DbfirstBundle").getString("StandardScreensPanel.createStandardScreens"));
        mainPanel.add(createStandardScreensFlag, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        legacyScreensCheckBox = new JBCheckBox();
        $$$loadButtonText$$$(legacyScreensCheckBox, ResourceBundle.getBundle("messages/DbfirstBundle").getString("StandardScreensPanel.createLegacyScreens"));
        mainPanel.add(legacyScreensCheckBox, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    private void $$$loadLabelText$$$(JLabel component, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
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
            component.setDisplayedMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    private void $$$loadButtonText$$$(AbstractButton component, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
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
