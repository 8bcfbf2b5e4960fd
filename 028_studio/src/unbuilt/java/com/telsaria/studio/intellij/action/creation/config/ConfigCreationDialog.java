/*
 * Collects the module, class name, target package and source type for a new config and returns
 * them as a ConfigModel. The constructor builds the Swing form before init, because init fills
 * controls that setupUI creates. The module list holds only modules accepted by the caller's
 * predicate. It preselects the main module of the directory the user started from when that module
 * is permitted. Validation collects every failing check: a valid class name, no existing
 * production class with the same qualified name, and a name ending in "Config".
 */
package com.telsaria.studio.intellij.action.creation.config;

import com.telsaria.studio.backend.msg.EtcResourceBundle;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.ui.component.SPackageNameReferenceEditorCombo;
import com.telsaria.studio.intellij.ui.dialog.StudioElementCreationDialog;
import com.telsaria.studio.intellij.util.CubaDefaultPackagesUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.search.GlobalSearchScopes;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfigCreationDialog extends StudioElementCreationDialog<ConfigModel> {

    private static final String RECENTS_KEY = "ConfigCreationDialog.targetPackageField.recents";
    private static final String DEFAULT_CONFIG_NAME = "NewConfig";
    /**
     * Caller-supplied filter used both to list modules and to decide whether the directory's main
     * module may be preselected.
     */
    private final Predicate<Module> permittedModules;

    public ConfigCreationDialog(Project project, PsiDirectory directory, Predicate<Module> permittedModules) {
        super(project, directory);
        this.permittedModules = permittedModules;

        // Must precede init: init writes to configClassName, sourceTypeCombo and moduleCombo,
        // which are null until setupUI assigns them.
        setupUI();
        init();

        setTitle(EtcResourceBundle.message("ConfigCreationDialog.title"));
    }

    @Override
    protected void init() {
        super.init();

        // The default name already satisfies the "Config" suffix rule.
        configClassName.setText(DEFAULT_CONFIG_NAME);
        // Items appear in enum declaration order: DATABASE, APP, SYSTEM.
        for (ConfigSourceType configSourceType : ConfigSourceType.values()) {
            sourceTypeCombo.addItem(configSourceType);
        }
        setupModuleField();
    }

    private void setupModuleField() {
        CubaModuleManager.getModules(project, permittedModules).forEach(moduleCombo::addItem);
        CubaModuleManager cubaModuleManager = CubaModuleManager.getInstance(project);
        // Maps the selected directory's module to its main module; the combo changes selection
        // only when the predicate accepts it, otherwise it keeps its default.
        Module selectedPsiDirectoryModule = ModuleUtil.findModuleForFile(directory.getVirtualFile(), project);
        Module mainModule = cubaModuleManager.getCorrespondingMainModule(selectedPsiDirectoryModule);
        if (permittedModules.test(mainModule)) {
            moduleCombo.setSelectedItem(mainModule);
        }
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        // All three checks run on every validation; passing checks return null and are dropped, so
        // an empty list means the input is valid.
        return StreamEx.of(
                validateCubaClassName(configClassName.getText(), configClassName),
                validateElementUniqueness(targetPackageField.getText(), configClassName.getText(),
                        EtcResourceBundle.message("ConfigCreationDialog.validation.configExists"), configClassName),
                validateConfigName()
        )
                .nonNull()
                .toList();
    }

    private ValidationInfo validateConfigName() {
        // Needs at least one character before the suffix: "AppConfig" passes, while "Config" alone
        // or "ConfigApp" fails.
        if (!configClassName.getText().matches(".+Config")) {
            return new ValidationInfo(EtcResourceBundle.message("ConfigCreationDialog.validation.invalidName"), configClassName);
        } else {
            return null;
        }
    }

    @Nullable
    @Override
    protected ConfigModel createResult() {
        // The module is whatever the combo holds, so it is null if no permitted module was listed.
        return new ConfigModel(configClassName.getText(),
                targetPackageField.getText(),
                sourceTypeCombo.getItem(),
                moduleCombo.getItem()
        );
    }

    @Override
    protected boolean nameIsAvailable(@Nullable String packageName, @NotNull String elementName) {
        // A name is free when no class with the qualified name, for example "com.a" plus "X"
        // giving "com.a.X", exists in the project's production scope; test and library classes do
        // not block it.
        return JavaPsiFacade.getInstance(project).findClass(StringUtil.getQualifiedName(packageName, elementName),
                GlobalSearchScopes.projectProductionScope(project)) == null;
    }

    private void createUIComponents() {
        // Seeds the package field with the package suggested for the directory as a CONFIG
        // location; RECENTS_KEY keeps this field's history separate from other dialogs.
        targetPackageField = new SPackageNameReferenceEditorCombo(CubaDefaultPackagesUtil.getAppropriatePackageForDirectory(this.directory, CubaDefaultPackagesUtil.PackageType.CONFIG),
                project, RECENTS_KEY, EtcResourceBundle.message("ConfigCreationDialog.packageSelector.title"));
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return centerPanel;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return configClassName;
    }

    /**
     * Returns the same root panel as createCenterPanel.
     */
    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }

    private void setupUI() {
        // Called first because targetPackageField is added to the panel below and must already
        // exist.
        createUIComponents();
        centerPanel = new JPanel();
        // Five rows by two columns: row 0 module, row 1 class, row 2 package, row 3 source type,
        // row 4 a spacer.
        centerPanel.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JLabel label1 = new JLabel();
        label1.setText("Class:");
        centerPanel.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        configClassName = new JTextField();
        centerPanel.add(configClassName, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        centerPanel.add(targetPackageField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label2 = new JLabel();
        label2.setText("Package:");
        centerPanel.add(label2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        // The vertically growing spacer in the last row absorbs extra height so the fields stay at
        // the top.
        centerPanel.add(spacer1, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JLabel label3 = new JLabel();
        label3.setText("Source type:");
        centerPanel.add(label3, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        sourceTypeCombo = new ComboBox();
        centerPanel.add(sourceTypeCombo, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel label4 = new JLabel();
        label4.setText("Module:");
        centerPanel.add(label4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        moduleCombo = new ComboBox();
        centerPanel.add(moduleCombo, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    }

    private JTextField configClassName;
    private SPackageNameReferenceEditorCombo targetPackageField;
    private JPanel centerPanel;
    private ComboBox<ConfigSourceType> sourceTypeCombo;
    private ComboBox<Module> moduleCombo;
}
