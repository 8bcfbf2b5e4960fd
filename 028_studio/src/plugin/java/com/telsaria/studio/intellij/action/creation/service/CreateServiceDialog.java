/*
 * Dialog that collects a service's interface class, bean class and service name, keeps the three
 * in step while the user types, and returns them as a ServiceCreationInfo. Editing any one field
 * rederives a base interface name and rewrites the other two: the bean becomes that name plus
 * Bean, and the service name becomes the project namespace, an underscore and that name. Each
 * setter writes only when the derived value is non-empty and differs, which ends the listener
 * chain. doValidateAll checks naming, the Service suffix and that neither class already exists in
 * its module scope, and createResult packages the field values.
 */
package com.telsaria.studio.intellij.action.creation.service;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.ServiceBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.backend.util.intellij.ModuleType;
import com.telsaria.studio.intellij.ui.DocumentAdapter;
import com.telsaria.studio.intellij.ui.component.ClassWithPackageBrowser;
import com.telsaria.studio.intellij.ui.dialog.StudioElementCreationDialog;
import com.telsaria.studio.intellij.util.CubaDefaultPackagesUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateServiceDialog extends StudioElementCreationDialog<ServiceCreationInfo> {
    /**
     * Seeds every field: interface NewService, bean NewServiceBean, service name
     * namespace_NewService.
     */
    private static final String DEFAULT_NAME = "New";
    private static final String INTERFACE_NAME_POSTFIX = "Service";
    private static final String BEAN_NAME_POSTFIX = "Bean";
    private static final String SERVICE_NAME_DELIMITER = "_";

    private final JavaPsiFacade psiFacade;
    private final StudioProject studioProject;

    /**
     * Interfaces are looked up in the main GLOBAL module and beans in the main CORE module; the
     * uniqueness checks and nameIsAvailable both use these scopes.
     */
    private final GlobalSearchScope globalModuleScope;
    private final GlobalSearchScope coreModuleScope;

    public CreateServiceDialog(@NotNull Project project, @NotNull PsiDirectory callDirectory) {
        super(project, callDirectory);

        // Must run before anything touches interfaceField, beanField or serviceNameField, because
        // createUIComponents and setupUI are where they are assigned.
        setupUI();

        studioProject = StudioProject.getInstance(project);
        psiFacade = JavaPsiFacade.getInstance(project);

        CubaModuleManager moduleManager = CubaModuleManager.getInstance(project);
        globalModuleScope = moduleManager.getModulesScope(ModuleType.MAIN, CubaModule.GLOBAL);
        coreModuleScope = moduleManager.getModulesScope(ModuleType.MAIN, CubaModule.CORE);

        // Kept after studioProject, psiFacade and the two scopes are assigned, since the panel
        // setup, name syncing and validation all read them.
        init();

        setTitle(ServiceBundle.message("NewServiceDialog.title"));
    }

    private JPanel centerPanel;

    private JTextField serviceNameField;
    private ClassWithPackageBrowser interfaceField;
    private ClassWithPackageBrowser beanField;

    /**
     * The interface browser is bound to the main GLOBAL module and the bean browser to the main
     * CORE module, matching the lookup scopes.
     */
    private void createUIComponents() {
        CubaModuleManager moduleManager = CubaModuleManager.getInstance(project);
        Module globalModule = moduleManager.getModuleMain(CubaModule.GLOBAL);
        Module coreModule = moduleManager.getModuleMain(CubaModule.CORE);
        interfaceField = new ClassWithPackageBrowser(project, globalModule, "Interface class package");
        beanField = new ClassWithPackageBrowser(project, coreModule, "Bean class package");
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        // Both classes start in the same package, chosen from the directory the dialog was opened
        // for.
        String defaultPackage = CubaDefaultPackagesUtil.getAppropriatePackageForDirectory(directory, CubaDefaultPackagesUtil.PackageType.SERVICE);

        interfaceField.setPackageName(defaultPackage);
        interfaceField.setClassName(DEFAULT_NAME + INTERFACE_NAME_POSTFIX);
        interfaceField.selectClassName();
        // Each listener is attached only after its field's initial value is set, so seeding the
        // defaults does not start the sync chain.
        interfaceField.addDocumentListener((DocumentAdapter) e -> interfaceNameChanged());

        beanField.setPackageName(defaultPackage);
        // Takes the interface name, not the bean name; setBeanName appends Bean, giving
        // NewServiceBean.
        setBeanName(DEFAULT_NAME + INTERFACE_NAME_POSTFIX);
        beanField.addDocumentListener((DocumentAdapter) e -> beanNameChanged());

        setServiceName(DEFAULT_NAME + INTERFACE_NAME_POSTFIX);
        serviceNameField.getDocument().addDocumentListener((DocumentAdapter) e -> serviceNameChanged());

        return centerPanel;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return interfaceField;
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        // Each check returns null when its field passes, so nonNull leaves only the failures; an
        // empty list means every check passed.
        return StreamEx.of(
                validateCubaClassName(interfaceField.getClassFqn(), interfaceField),
                validateCubaClassName(beanField.getClassFqn(), beanField),
                validateInterfaceName(),
                validateInterfaceUnique(),
                validateBeanUnique(),
                validateName(serviceNameField.getText(), serviceNameField)
        ).nonNull().collect(ImmutableList.toImmutableList());
    }

    @Nullable
    @Override
    protected ServiceCreationInfo createResult() {
        // The service name is taken exactly as typed, including any namespace prefix the user
        // changed.
        return new ServiceCreationInfo(
                interfaceField.getPackageName(), interfaceField.getClassName(),
                beanField.getPackageName(), beanField.getClassName(),
                serviceNameField.getText());

    }

    @Override
    protected boolean nameIsAvailable(@Nullable String packageName, @NotNull String interfaceName) {
        // A name counts as free only when neither exists: with package com.demo and OrderService
        // it looks up com.demo.OrderService in the global scope and com.demo.OrderServiceBean in
        // the core scope.
        String beanName = interfaceName + BEAN_NAME_POSTFIX;

        return psiFacade.findClass(StringUtil.getQualifiedName(packageName, interfaceName), globalModuleScope) == null
                && psiFacade.findClass(StringUtil.getQualifiedName(packageName, beanName), coreModuleScope) == null;
    }

    @Nullable
    private ValidationInfo validateInterfaceName() {
        // Fails unless the qualified interface name ends in Service, so com.demo.Order is rejected
        // and com.demo.OrderService passes.
        return !interfaceField.getClassFqn().endsWith(INTERFACE_NAME_POSTFIX)
                ? new ValidationInfo(ServiceBundle.message("NewServiceDialog.validation.invalidInterfaceName"), interfaceField)
                : null;
    }

    @Nullable
    private ValidationInfo validateInterfaceUnique() {
        return psiFacade.findClass(interfaceField.getClassFqn(), globalModuleScope) != null
                ? new ValidationInfo(ServiceBundle.message("NewServiceDialog.validation.nameTaken"), interfaceField)
                : null;
    }

    @Nullable
    private ValidationInfo validateBeanUnique() {
        return psiFacade.findClass(beanField.getClassFqn(), coreModuleScope) != null
                ? new ValidationInfo(ServiceBundle.message("NewServiceDialog.validation.nameTaken"), beanField)
                : null;
    }

    /**
     * With namespace demo, typing OrderService sets the bean to OrderServiceBean and the service
     * name to demo_OrderService.
     */
    private void interfaceNameChanged() {
        String interfaceName = interfaceField.getClassName();

        setBeanName(interfaceName);
        setServiceName(interfaceName);
    }

    /**
     * A bean edit strips the last Bean, so PaymentBean yields interface Payment and service name
     * demo_Payment.
     */
    private void beanNameChanged() {
        String interfaceName = getInterfaceNameFromBean();

        setInterfaceName(interfaceName);
        setServiceName(interfaceName);
    }

    /**
     * A service-name edit takes the text after the first underscore, so demo_Audit sets interface
     * Audit and bean AuditBean; text with no underscore gives an empty name, which the setters
     * ignore.
     */
    private void serviceNameChanged() {
        String interfaceName = getInterfaceNameFromServiceName();

        setInterfaceName(interfaceName);
        setBeanName(interfaceName);
    }

    /**
     * Without the equality check each setter would fire the listener of the field it writes, and
     * the three listeners would keep rewriting one another.
     */
    private void setInterfaceName(String interfaceName) {
        if (StringUtil.isNotEmpty(interfaceName)
                && !interfaceField.getClassName().equals(interfaceName)) {

            interfaceField.setClassName(interfaceName);
        }
    }

    /**
     * Compares against the bean's stripped name rather than its raw text, so OrderServiceBean
     * already counts as matching OrderService.
     */
    private void setBeanName(String interfaceName) {
        if (StringUtil.isNotEmpty(interfaceName)
                && !getInterfaceNameFromBean().equals(interfaceName)) {

            beanField.setClassName(interfaceName + BEAN_NAME_POSTFIX);
        }
    }

    /**
     * Only the part after the underscore is compared, so a namespace prefix the user retyped
     * survives until the interface part itself changes.
     */
    private void setServiceName(String interfaceName) {
        if (StringUtil.isNotEmpty(interfaceName)
                && !getInterfaceNameFromServiceName().equals(interfaceName)) {

            serviceNameField.setText(studioProject.getNamespace() + SERVICE_NAME_DELIMITER + interfaceName);
        }
    }

    @NotNull
    private String getInterfaceNameFromBean() {
        // substringBeforeLast removes only the final Bean and returns the whole name when Bean is
        // absent: BeanStoreBean gives BeanStore, and Store stays Store.
        return StringUtils.substringBeforeLast(beanField.getClassName(), BEAN_NAME_POSTFIX);
    }

    @NotNull
    private String getInterfaceNameFromServiceName() {
        // The interface name is the text after the first "_". With no delimiter, substringAfter
        // yields "", which the setters ignore.
        String interfaceName = StringUtils.substringAfter(serviceNameField.getText(), SERVICE_NAME_DELIMITER);
        return interfaceName != null ? interfaceName : "";
    }

    // GENERATED

    private void setupUI() {
        // Runs first because the grid below adds interfaceField and beanField, which
        // createUIComponents creates.
        createUIComponents();
        centerPanel = new JPanel();
        // Four rows by two columns: rows 0 to 2 hold the interface, bean and service-name label
        // and field pairs, and row 3 is a spacer across both columns that takes up extra height.
        centerPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JLabel label1 = new JLabel();
        loadLabelText(label1, ResourceBundle.getBundle("messages/ServicedBundle").getString("NewServiceDialog.interface"));
        centerPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        centerPanel.add(spacer1, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JLabel label2 = new JLabel();
        loadLabelText(label2, ResourceBundle.getBundle("messages/ServicedBundle").getString("NewServiceDialog.bean"));
        centerPanel.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label3 = new JLabel();
        loadLabelText(label3, ResourceBundle.getBundle("messages/ServicedBundle").getString("NewServiceDialog.name"));
        centerPanel.add(label3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        serviceNameField = new JTextField();
        centerPanel.add(serviceNameField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(250, -1), null));
        centerPanel.add(interfaceField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(300, -1), null));
        centerPanel.add(beanField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(150, -1), null));
    }

    /**
     * Returns the same panel that createCenterPanel returns.
     */
    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }

    /**
     * Removes & mnemonic markers from label text: the character after the first single & becomes
     * the displayed mnemonic, && gives a literal &, and a trailing & is dropped, so B&ean shows
     * Bean with mnemonic e at index 1.
     */
    private void loadLabelText(JLabel jLabel, String str) {
        StringBuffer jLabelBuffer = new StringBuffer();
        boolean setDisplayedMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '&') {
                i++;
                if (i == str.length()) {
                    break;
                }
                // Only the first marker sets the mnemonic; later single & characters are still
                // removed, and the character after each is kept.
                if (!setDisplayedMnemonic && str.charAt(i) != '&') {
                    setDisplayedMnemonic = true;
                    mnemonic = str.charAt(i);
                    // The index comes from the output buffer, not from str, so removed &
                    // characters do not shift it.
                    mnemonicIndex = jLabelBuffer.length();
                }
            }
            jLabelBuffer.append(str.charAt(i));
        }
        jLabel.setText(jLabelBuffer.toString());
        if (setDisplayedMnemonic) {
            jLabel.setDisplayedMnemonic(mnemonic);
            jLabel.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }
}
