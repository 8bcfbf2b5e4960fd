/*
 * Collects the settings for a new MBean interface and its implementing bean, then hands them out
 * as a JmxBeanModel. setupComponents lays out the fields, fills in defaults and ties the interface
 * field to the bean class and bean name fields. setupModuleField fills the module combo from the
 * permitted modules. doValidateAll checks names, package and uniqueness, with nameIsAvailable
 * looking up existing classes, and createResult builds the model from whatever the fields hold at
 * that moment.
 */
package com.telsaria.studio.intellij.action.creation.jmx;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.EtcResourceBundle;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.ui.DocumentAdapter;
import com.telsaria.studio.intellij.ui.component.SPackageNameReferenceEditorCombo;
import com.telsaria.studio.intellij.ui.dialog.StudioElementCreationGridDialog;
import com.telsaria.studio.intellij.util.CubaDefaultPackagesUtil;
import com.telsaria.studio.intellij.util.CubaDefaultPackagesUtil.PackageType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.search.GlobalSearchScopes;
import com.intellij.ui.components.JBTextField;

import java.util.List;
import java.util.function.Predicate;

import javax.swing.JComponent;
import javax.swing.JTextField;

import one.util.streamex.StreamEx;

import org.apache.commons.text.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JmxBeanCreationDialog extends StudioElementCreationGridDialog<JmxBeanModel> {

    /**
     * Used with String.matches, so the whole name must match: one or more characters followed by
     * MBean. "CacheMBean" passes, while "MBean" alone and "CacheMbean" fail.
     */
    public static final String MBEAN_INTERFACE_PATTERN = ".+MBean";

    private static final String RECENTS_KEY = "JmxBeanCreationDialog.targetPackageField.recents";

    private static final String DEFAULT_INTERFACE_NAME = "SettingsMBean";
    private static final String DEFAULT_BEAN_NAME = "Settings";

    /**
     * Filter deciding which modules are listed in the module combo and whether the directory's
     * main module may be preselected.
     */
    private final Predicate<Module> permittedModules;
    private final StudioProject studioProject;

    private SPackageNameReferenceEditorCombo targetPackageField;
    private JTextField interfaceClassField = new JBTextField();
    private ComboBox<Module> moduleCombo = new ComboBox<>();
    private JTextField beanClassField = new JTextField();
    private JTextField descriptionField = new JTextField();
    private JTextField beanNameField = new JTextField();

    public JmxBeanCreationDialog(Project project, PsiDirectory directory,
                                 Predicate<Module> permittedModules) {
        super(project, directory, EtcResourceBundle.message("JmxBeanCreationDialog.title"));
        // Both fields are assigned before init(); setupComponents and setupModuleField read them.
        this.studioProject = StudioProject.getInstance(project);
        this.permittedModules = permittedModules;
        init();
    }

    @Override
    public void setupComponents() {
        addComponent("Module:", moduleCombo);
        addComponent("Interface Class:", interfaceClassField);
        addComponent("Bean Class:", beanClassField);
        addComponent("Bean Name:", beanNameField);

        // The initial package is derived from the directory the dialog was opened for, using the
        // JMX bean package type.
        targetPackageField = new SPackageNameReferenceEditorCombo(
                CubaDefaultPackagesUtil.getAppropriatePackageForDirectory(directory, PackageType.JMX_BEAN),
                project,
                RECENTS_KEY,
                EtcResourceBundle.message("JmxBeanCreationDialog.packageSelector.title")
        );
        addComponent("Package:", targetPackageField);

        addComponent("Description:", descriptionField);
        addLanguageSelectIfNeeded();

        // Defaults are filled in before the listener below is registered, so they are not
        // rewritten by it; with namespace "demo" the bean name starts as "demo_Settings".
        interfaceClassField.setText(DEFAULT_INTERFACE_NAME);
        beanClassField.setText(DEFAULT_BEAN_NAME);
        beanNameField.setText(studioProject.getNamespace() + "_" + DEFAULT_BEAN_NAME);

        setupModuleField();
        // Whenever the interface text ends in MBean after at least one character, the bean class
        // and bean name follow it. Typing "CacheMBean" sets the bean class to "Cache" and, with
        // namespace "demo", the bean name to "demo_Cache". Text that does not match leaves both
        // fields as they were, so manual edits survive while the suffix is incomplete.
        interfaceClassField.getDocument().addDocumentListener((DocumentAdapter) (docEv) -> {
            String onValue = interfaceClassField.getText();
            if (onValue.matches("" + MBEAN_INTERFACE_PATTERN)) {
                // The match guarantees the suffix is present, so cutting its five characters
                // leaves at least one character.
                String beanClassValue = onValue.substring(0, onValue.length() - "MBean".length());
                beanClassField.setText(beanClassValue);
                beanNameField.setText(studioProject.getNamespace() + "_" + beanClassValue);
            }
        });

        descriptionField.setText(EtcResourceBundle.message("JmxBeanCreationDialog.defaultDescription"));
    }

    /**
     * Lists every module CubaModuleManager returns for the filter, then preselects the main module
     * that corresponds to the module containing the dialog's directory. When the filter rejects
     * that main module, no explicit selection is made and the combo keeps Swing's default, the
     * first item added, if there is one.
     */
    private void setupModuleField() {
        CubaModuleManager.getModules(project, permittedModules).forEach(moduleCombo::addItem);

        CubaModuleManager cubaModuleManager = CubaModuleManager.getInstance(project);
        Module currentFileModule = ModuleUtil.findModuleForFile(directory.getVirtualFile(), project);
        Module mainModule = cubaModuleManager.getCorrespondingMainModule(currentFileModule);
        if (permittedModules.test(mainModule)) {
            moduleCombo.setSelectedItem(mainModule);
        }
    }

    @Override
    protected @NotNull List<ValidationInfo> doValidateAll() {
        // Every check runs on each call and nonNull drops the ones that passed, so each failing
        // field gets its own message at once, in this order. Uniqueness is checked for both class
        // names within the typed package.
        return StreamEx.of(
                validateCubaClassName(interfaceClassField.getText(), interfaceClassField),
                validateCubaClassName(beanClassField.getText(), beanClassField),
                validatePackage(targetPackageField.getText(), targetPackageField.getChildComponent()),
                validateElementUniqueness(targetPackageField.getText(), interfaceClassField.getText(),
                        EtcResourceBundle.message("JmxBeanCreationDialog.validation.interfaceExists"), interfaceClassField),
                validateElementUniqueness(targetPackageField.getText(), beanClassField.getText(),
                        EtcResourceBundle.message("JmxBeanCreationDialog.validation.beanExists"), beanClassField),
                validateInterfaceName(),
                validateName(beanNameField.getText(), beanNameField)
        ).nonNull().toList();
    }

    @Nullable
    private ValidationInfo validateInterfaceName() {
        // Returns null when the suffix rule holds; doValidateAll filters that null out.
        if (!interfaceClassField.getText().matches(MBEAN_INTERFACE_PATTERN)) {
            return new ValidationInfo(
                    EtcResourceBundle.message("JmxBeanCreationDialog.validation.invalidName"), interfaceClassField
            );
        }
        return null;
    }

    @Override
    protected @Nullable JmxBeanModel createResult() {
        // Fields are read as typed, except the description, which is escaped in Java style first:
        // a quote " becomes \" and a line break becomes \n, so the text can sit inside a string
        // literal in generated code.
        return new JmxBeanModel(
                interfaceClassField.getText(),
                beanClassField.getText(),
                beanNameField.getText(),
                targetPackageField.getText(),
                StringEscapeUtils.escapeJava(descriptionField.getText()),
                moduleCombo.getItem(),
                getGenerationLanguage()
        );
    }

    @Override
    protected boolean nameIsAvailable(@Nullable String namePackage, @NotNull String elementName) {
        // A name counts as available when no class with that qualified name exists in the
        // project's production scope. For package com.demo.core and name Cache, the lookup is
        // com.demo.core.Cache. Classes outside that scope do not block a name.
        return JavaPsiFacade.getInstance(project).findClass(
                StringUtil.getQualifiedName(namePackage, elementName),
                GlobalSearchScopes.projectProductionScope(project)) == null;
    }

    @Override
    public @Nullable JComponent getPreferredFocusedComponent() {
        // Focus starts on the interface name because editing it also fills in the bean class and
        // the bean name.
        return interfaceClassField;
    }
}
