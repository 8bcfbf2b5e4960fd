/*
 * A dialog that collects the interface and bean names, package, description and target module for
 * a new JMX bean and returns them as a JmxBeanModel. $$$setupUI$$$ builds the form before init
 * fills in defaults. Typing an interface name that ends in "MBean" rewrites the bean class and
 * bean name fields from it. The module combo lists only modules that pass the caller's predicate,
 * and preselects the main module for the directory when that module passes. Validation reports
 * every failing check at once, and createResult escapes the description before it goes into the
 * model.
 */
package com.telsaria.studio.intellij.action.creation.jmx;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.EtcResourceBundle;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.ui.DocumentAdapter;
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

import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JmxBeanCreationDialog extends StudioElementCreationDialog<JmxBeanModel> {

    /**
     * matches() tests the whole string and needs at least one character before the suffix, so
     * "ReportMBean" passes while "MBean" alone and "Reportmbean" fail.
     */
    public static final String MBEAN_INTERFACE_PATTERN = ".+MBean";

    /**
     * Key under which the package combo keeps its recent entries.
     */
    private static final String RECENTS_KEY =
            "JmxBeanCreationDialog.targetPackageField.recents";
    private static final String DEFAULT_INTERFACE_NAME = "SettingsMBean";
    private static final String DEFAULT_BEAN_NAME = "Settings";

    /**
     * The caller's filter, which decides both which modules the combo offers and whether the
     * directory's module is preselected.
     */
    private final Predicate<Module> permittedModules;
    private final StudioProject studioProject;

    private JTextField interfaceClassField;
    private SPackageNameReferenceEditorCombo targetPackageField;
    private JPanel centerPanel;
    private ComboBox<Module> moduleCombo;
    private JTextField beanClassField;
    private JTextField descriptionField;
    private JTextField beanNameField;

    public JmxBeanCreationDialog(Project project,
                                 PsiDirectory directory,
                                 Predicate<Module> permittedModules) {
        super(project, directory);
        // The components must exist before init, because init sets text on the fields and attaches
        // listeners to them.
        $$$setupUI$$$();
        this.studioProject = StudioProject.getInstance(project);
        this.permittedModules = permittedModules;

        init();

        setTitle(EtcResourceBundle.message("JmxBeanCreationDialog.title"));
    }

    @Override
    protected void init() {
        super.init();

        interfaceClassField.setText(DEFAULT_INTERFACE_NAME);
        beanClassField.setText(DEFAULT_BEAN_NAME);
        // The default bean name is the project namespace, an underscore and the default bean
        // class, e.g. namespace "app" gives "app_Settings".
        beanNameField.setText(studioProject.getNamespace() +
                "_" + DEFAULT_BEAN_NAME);

        setupModuleField();

        // The listener is added after the defaults are set, so those writes do not trigger it.
        // Later, a name such as "ReportMBean" sets the bean class to "Report" and the bean name to
        // "app_Report", while text without the suffix leaves both fields unchanged.
        interfaceClassField.getDocument().addDocumentListener(
                (DocumentAdapter) e -> {
                    String interfaceClassName = interfaceClassField.getText();

                    if (!interfaceClassName.matches(MBEAN_INTERFACE_PATTERN)) {
                        return;
                    }

                    // Drops the five characters of "MBean" from the end; the pattern check above
                    // guarantees they are there.
                    String beanClassName = interfaceClassName.substring(0,
                            interfaceClassName.length() - "MBean".length());
                    beanClassField.setText(beanClassName);
                    beanNameField.setText(studioProject.getNamespace() +
                            "_" + beanClassName);
                });

        descriptionField.setText(EtcResourceBundle.message(
                "JmxBeanCreationDialog.defaultDescription"));
    }

    private void setupModuleField() {
        CubaModuleManager.getModules(project, permittedModules)
                .forEach(moduleCombo::addItem);

        // Finds the module that contains the invoking directory, then maps it to its corresponding
        // main module.
        Module correspondingMainModule = CubaModuleManager.getInstance(project)
                .getCorrespondingMainModule(
                        ModuleUtil.findModuleForFile(directory.getVirtualFile(), project));

        // The preselection happens only when the filter accepts that module; otherwise the combo
        // keeps whatever selection adding the items produced.
        if (permittedModules.test(correspondingMainModule)) {
            moduleCombo.setSelectedItem(correspondingMainModule);
        }
    }

    @Override
    @NotNull
    protected List<ValidationInfo> doValidateAll() {
        // All six checks run and nonNull drops the ones that passed, so an empty list means the
        // input is valid and several errors can be shown together.
        return StreamEx.of(
                validateCubaClassName(interfaceClassField.getText(),
                        interfaceClassField),
                validateCubaClassName(beanClassField.getText(),
                        beanClassField),
                validateElementUniqueness(targetPackageField.getText(),
                        interfaceClassField.getText(),
                        EtcResourceBundle.message("JmxBeanCreationDialog.validation.interfaceExists"),
                        interfaceClassField),
                validateElementUniqueness(targetPackageField.getText(),
                        beanClassField.getText(),
                        EtcResourceBundle.message("JmxBeanCreationDialog.validation.beanExists"),
                        beanClassField),
                validateInterfaceName(),
                validateName(beanNameField.getText(), beanNameField))
                .nonNull()
                .toList();
    }

    @Nullable
    private ValidationInfo validateInterfaceName() {
        // Fails when the interface name does not end in "MBean" after at least one other
        // character.
        return !interfaceClassField.getText().matches(MBEAN_INTERFACE_PATTERN)
                ? new ValidationInfo(EtcResourceBundle.message("JmxBeanCreationDialog.validation.invalidName"),
                    interfaceClassField)
                : null;
    }

    @Override
    @Nullable
    protected JmxBeanModel createResult() {
        // The description is escaped for Java, e.g. a"b becomes a\"b, because it becomes the
        // DESCRIPTION template property. The module is whatever the combo has selected, which is
        // null if it holds no item.
        return new JmxBeanModel(
                interfaceClassField.getText(),
                beanClassField.getText(),
                beanNameField.getText(),
                targetPackageField.getText(),
                StringEscapeUtils.escapeJava(descriptionField.getText()),
                (Module) moduleCombo.getSelectedItem());
    }

    @Override
    protected boolean nameIsAvailable(@Nullable String packageName,
                                      @NotNull String elementName) {
        // A name is available when no class with the qualified name exists in the project's
        // production scope, e.g. package "com.app" and "SettingsMBean" are looked up as
        // "com.app.SettingsMBean".
        return JavaPsiFacade.getInstance(project).findClass(
                        StringUtil.getQualifiedName(packageName, elementName),
                        GlobalSearchScopes.projectProductionScope(project)) == null;
    }

    /**
     * The package combo is built by hand because it needs the project, the recents key and a
     * starting package derived from the directory for the JMX bean package type.
     */
    private void createUIComponents() {
        targetPackageField = new SPackageNameReferenceEditorCombo(
                CubaDefaultPackagesUtil.getAppropriatePackageForDirectory(directory,
                        CubaDefaultPackagesUtil.PackageType.JMX_BEAN), project, RECENTS_KEY,
                EtcResourceBundle.message("JmxBeanCreationDialog.packageSelector.title"));
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return centerPanel;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return interfaceClassField;
    }

    /**
     * Lays out a 7 by 2 grid: rows 0 to 5 hold the module, interface, bean class, bean name,
     * package and description, and row 6 is a spacer. createUIComponents runs first so that
     * targetPackageField exists when it is added at row 4.
     */
    private void $$$setupUI$$$() {
        createUIComponents();
        JPanel panel = new JPanel();
        centerPanel = panel;
        panel.setLayout(new GridLayoutManager(7, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        JLabel interfaceClassLabel = new JLabel();
        interfaceClassLabel.setText("Interface Class:");
        panel.add(interfaceClassLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        interfaceClassField = new JTextField();
        panel.add(interfaceClassField, new GridConstraints(1, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        panel.add(targetPackageField, new GridConstraints(4, 1, 1, 1, 0, 1, 7, 0, null, null, null));
        JLabel packageLabel = new JLabel();
        packageLabel.setText("Package:");
        panel.add(packageLabel, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        panel.add(new Spacer(), new GridConstraints(6, 0, 1, 1, 0, 2, 1, 6, null, null, null));
        JLabel descriptionLabel = new JLabel();
        descriptionLabel.setText("Description:");
        panel.add(descriptionLabel, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        JLabel beanClassLabel = new JLabel();
        beanClassLabel.setText("Bean Class:");
        panel.add(beanClassLabel, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        beanClassField = new JTextField();
        panel.add(beanClassField, new GridConstraints(2, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        descriptionField = new JTextField();
        panel.add(descriptionField, new GridConstraints(5, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        JLabel beanNameLabel = new JLabel();
        beanNameLabel.setText("Bean Name:");
        panel.add(beanNameLabel, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        beanNameField = new JTextField();
        panel.add(beanNameField, new GridConstraints(3, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        JLabel moduleLabel = new JLabel();
        moduleLabel.setText("Module:");
        panel.add(moduleLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        moduleCombo = new ComboBox<>();
        panel.add(moduleCombo, new GridConstraints(0, 1, 1, 1, 0, 1, 6, 3, null, null, null));
    }

    /**
     * Returns the same panel that createCenterPanel supplies.
     */
    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }
}
