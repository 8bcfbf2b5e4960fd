/*
 * Collects the inputs for a new config class in a form and turns them into a ConfigModel.
 * setupComponents fills the fields in order: a module combo of the permitted modules with the
 * directory's main module preselected, a class name field defaulting to NewConfig, a package combo
 * seeded from the directory, every ConfigSourceType value, and a language selector when needed.
 * doValidateAll checks the name's form, that it ends in Config and that no production class with
 * that qualified name exists; createResult then reads the same fields into the model.
 */
package com.telsaria.studio.intellij.action.creation.config;

import com.telsaria.studio.backend.msg.EtcResourceBundle;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.ui.component.SPackageNameReferenceEditorCombo;
import com.telsaria.studio.intellij.ui.dialog.StudioElementCreationGridDialog;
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

import java.util.List;
import java.util.function.Predicate;

import javax.swing.JComponent;
import javax.swing.JTextField;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfigCreationDialog extends StudioElementCreationGridDialog<ConfigModel> {

    /**
     * Passed to the package combo as the key for its list of recently used packages.
     */
    private static final String RECENT_KEY = "ConfigCreationDialog.targetPackageField.recents";
    private static final String DEFAULT_CONFIG_NAME = "NewConfig";

    /**
     * Filters which modules the module combo lists and whether the directory's own module may be
     * preselected.
     */
    private final Predicate<Module> permittedModules;

    private JTextField configClassName;
    private SPackageNameReferenceEditorCombo targetPackageField;
    private ComboBox<ConfigSourceType> sourceTypeCombo;
    private ComboBox<com.intellij.openapi.module.Module> moduleCombo;

    public ConfigCreationDialog(Project project, PsiDirectory directory, Predicate<Module> permittedModules) {
        super(project, directory, EtcResourceBundle.message("ConfigCreationDialog.title"));
        // Assigned before init() so that it is already set when the dialog builds its components
        // and setupModuleField reads it.
        this.permittedModules = permittedModules;
        init();
    }

    @Override
    public void setupComponents() {
        moduleCombo = new ComboBox<>();
        setupModuleField();
        addComponent("Module:", moduleCombo);

        configClassName = new JTextField();
        configClassName.setText(DEFAULT_CONFIG_NAME);
        addComponent("Class:", configClassName);

        // The default package is derived from the directory the action was invoked on, using the
        // config package type.
        String configPackage = CubaDefaultPackagesUtil.getAppropriatePackageForDirectory(directory,
                CubaDefaultPackagesUtil.PackageType.CONFIG);
        targetPackageField = new SPackageNameReferenceEditorCombo(
                configPackage, project, RECENT_KEY,
                EtcResourceBundle.message("ConfigCreationDialog.packageSelector.title"));
        addComponent("Package:", targetPackageField);

        sourceTypeCombo = new ComboBox<>();
        for (ConfigSourceType value : ConfigSourceType.values()) {
            sourceTypeCombo.addItem(value);
        }
        addComponent("Source type:", sourceTypeCombo);

        addLanguageSelectIfNeeded();
    }

    private void setupModuleField() {
        CubaModuleManager.getModules(project, permittedModules)
                .forEach(moduleCombo::addItem);

        // The directory's module is mapped to its main module, which is selected only if the
        // predicate accepts it; otherwise the combo keeps its default selection.
        Module module = CubaModuleManager.getInstance(project)
                .getCorrespondingMainModule(ModuleUtil.findModuleForFile(directory.getVirtualFile(), project));
        if (permittedModules.test(module)) {
            moduleCombo.setSelectedItem(module);
        }
    }

    @Override
    @NotNull
    protected List<ValidationInfo> doValidateAll() {
        // Each check returns null when it passes, so nonNull leaves only the failures, and an
        // empty list lets the dialog accept.
        return StreamEx.of(validateCubaClassName(configClassName.getText(), configClassName),
                validateElementUniqueness(targetPackageField.getText(), configClassName.getText(),
                        EtcResourceBundle.message("ConfigCreationDialog.validation.configExists"), configClassName),
                validateConfigName())
                .nonNull()
                .toList();
    }

    private ValidationInfo validateConfigName() {
        // matches covers the whole text and needs at least one character before the suffix:
        // NewConfig and AppConfig pass, while Config alone or ConfigForApp fail.
        if (!configClassName.getText().matches(".+Config")) {
            return new ValidationInfo(EtcResourceBundle.message("ConfigCreationDialog.validation.invalidName"), configClassName);
        }
        return null;
    }

    @Nullable
    @Override
    protected ConfigModel createResult() {
        return new ConfigModel(configClassName.getText(), targetPackageField.getText(),
                sourceTypeCombo.getItem(), getGenerationLanguage(), moduleCombo.getItem());
    }

    /**
     * A name is free when no class with the qualified name exists in the project's production
     * sources; for example com.example.core plus NewConfig is looked up as
     * com.example.core.NewConfig, and test-only classes are not searched.
     */
    @Override
    protected boolean nameIsAvailable(@Nullable String packageName, @NotNull String className) {
        JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);

        return javaPsiFacade.findClass(StringUtil.getQualifiedName(packageName, className),
                GlobalSearchScopes.projectProductionScope(project)) == null;
    }

    private void createUIComponents() {
        String beanPackage = CubaDefaultPackagesUtil.getAppropriatePackageForDirectory(directory,
                CubaDefaultPackagesUtil.PackageType.CONFIG);

        targetPackageField = new SPackageNameReferenceEditorCombo(
                beanPackage, project, RECENT_KEY,
                EtcResourceBundle.message("ConfigCreationDialog.packageSelector.title"));
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        // Focus starts in the class name field so the default NewConfig can be typed over at once.
        return configClassName;
    }
}
