/*
 * A dialog that collects three linked values: an interface class (package and name) in the GLOBAL
 * module, a bean class in the CORE module, and a service name. Document listeners keep the three
 * fields in step around one base name, so editing any one rewrites the other two. doValidateAll
 * reports format errors, name clashes in each module's scope, and service-name clashes.
 * createResult packs the field values into a ServiceCreationInfo for ServiceCreator.
 */
package com.telsaria.studio.intellij.action.creation.service;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.ServiceBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.backend.util.intellij.ModuleType;
import com.telsaria.studio.intellij.spring.MiddlewareServiceSearch;
import com.telsaria.studio.intellij.ui.DocumentAdapter;
import com.telsaria.studio.intellij.ui.component.ClassWithPackageBrowser;
import com.telsaria.studio.intellij.ui.dialog.StudioElementCreationGridDialog;
import com.telsaria.studio.intellij.util.CubaDefaultPackagesUtil;
import com.telsaria.studio.intellij.util.CubaDefaultPackagesUtil.PackageType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiNameHelper;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.ui.components.JBTextField;

import java.util.List;

import javax.swing.JComponent;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateServiceDialog extends StudioElementCreationGridDialog<ServiceCreationInfo> {

    /**
     * The starting base name is DEFAULT_NAME + INTERFACE_NAME_POSTFIX = "NewService". The bean
     * then becomes "NewServiceBean" and the service name becomes "<namespace>_NewService".
     */
    private static final String DEFAULT_NAME = "New";
    private static final String INTERFACE_NAME_POSTFIX = "Service";
    private static final String BEAN_NAME_POSTFIX = "Bean";
    /**
     * Separates the project namespace from the base name in the service name. The text after the
     * first "_" is read back as the interface name.
     */
    private static final String SERVICE_NAME_DELIMITER = "_";

    private final JavaPsiFacade psiFacade;
    private final StudioProject studioProject;
    private final MiddlewareServiceSearch serviceSearch;
    /**
     * Scopes for the main GLOBAL and CORE modules, used when checking whether a class name is
     * already taken.
     */
    private final GlobalSearchScope globalModuleScope;
    private final GlobalSearchScope coreModuleScope;

    /**
     * Assigned in setupComponents, not in the constructor. validateServiceName reads them.
     */
    private Module globalModule;
    private Module coreModule;

    private ClassWithPackageBrowser interfaceField;
    private ClassWithPackageBrowser beanField;
    private JBTextField serviceNameField = new JBTextField();

    public CreateServiceDialog(@NotNull Project project, @NotNull PsiDirectory callDirectory) {
        super(project, callDirectory, ServiceBundle.message("NewServiceDialog.title"));
        this.studioProject = StudioProject.getInstance(project);
        this.psiFacade = JavaPsiFacade.getInstance(project);
        this.serviceSearch = MiddlewareServiceSearch.getInstance(project);

        CubaModuleManager moduleManager = CubaModuleManager.getInstance(project);
        this.globalModuleScope = moduleManager.getModulesScope(ModuleType.MAIN, CubaModule.GLOBAL);
        this.coreModuleScope = moduleManager.getModulesScope(ModuleType.MAIN, CubaModule.CORE);

        init();
    }

    @Override
    public void setupComponents() {
        CubaModuleManager moduleManager = CubaModuleManager.getInstance(project);
        globalModule = moduleManager.getModuleMain(CubaModule.GLOBAL);
        coreModule = moduleManager.getModuleMain(CubaModule.CORE);

        interfaceField = new ClassWithPackageBrowser(project, globalModule, "Interface class package");
        beanField = new ClassWithPackageBrowser(project, coreModule, "Bean class package");

        // Both class browsers start in the same package, derived from the directory the dialog was
        // opened for.
        String defaultPackage = CubaDefaultPackagesUtil.getAppropriatePackageForDirectory(directory, PackageType.SERVICE);
        String classNamePrefix = DEFAULT_NAME + INTERFACE_NAME_POSTFIX;

        interfaceField.setPackageName(defaultPackage);
        interfaceField.setClassName(classNamePrefix);
        interfaceField.selectClassName();
        // Each listener is added only after its field has its first value. The initial setter
        // calls therefore do not start the sync chain.
        interfaceField.addDocumentListener((DocumentAdapter) e -> interfaceNameChanged());

        beanField.setPackageName(defaultPackage);
        // The bean browser is still empty here, so the derived name "" differs from "NewService"
        // and the bean is set to "NewServiceBean".
        setBeanName(classNamePrefix);
        beanField.addDocumentListener((DocumentAdapter) e -> beanNameChanged());

        setServiceName(classNamePrefix);
        serviceNameField.getDocument().addDocumentListener((DocumentAdapter) e -> serviceNameChanged());

        addComponent(ServiceBundle.message("NewServiceDialog.interface"), interfaceField);
        addComponent(ServiceBundle.message("NewServiceDialog.bean"), beanField);
        addComponent(ServiceBundle.message("NewServiceDialog.name"), serviceNameField);

        addLanguageSelectIfNeeded();
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return interfaceField;
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        // All eight checks run every time. Null results are dropped, and the remaining errors keep
        // this order in the returned immutable list.
        return StreamEx.of(
                validateCubaClassName(interfaceField.getClassFqn(), interfaceField.getChildComponent()),
                validateCubaClassName(beanField.getClassFqn(), beanField.getChildComponent()),
                validateInterfaceName(),
                validateBeanName(),
                validateInterfaceUnique(),
                validateBeanUnique(),
                validateName(serviceNameField.getText(), serviceNameField),
                validateServiceName()
        ).nonNull().collect(ImmutableList.toImmutableList());
    }

    @Nullable
    @Override
    protected ServiceCreationInfo createResult() {
        return new ServiceCreationInfo(
                interfaceField.getPackageName(),
                interfaceField.getClassName(),

                beanField.getPackageName(),
                beanField.getClassName(),

                serviceNameField.getText(),
                getGenerationLanguage()
        );
    }

    @Override
    protected boolean nameIsAvailable(@Nullable String packageName, @NotNull String interfaceName) {
        // The name counts as available only if both are absent: the interface in the GLOBAL scope
        // and the name plus "Bean" in the CORE scope, in the same package. For example, package
        // "com.a" with "OrderService" checks "com.a.OrderService" and "com.a.OrderServiceBean".
        String beanName = interfaceName + BEAN_NAME_POSTFIX;
        PsiClass interfaceClass = psiFacade.findClass(StringUtil.getQualifiedName(packageName, interfaceName), globalModuleScope);
        PsiClass beanClass = psiFacade.findClass(StringUtil.getQualifiedName(packageName, beanName), coreModuleScope);
        return interfaceClass == null && beanClass == null;
    }

    @Nullable
    private ValidationInfo validateServiceName() {
        // The name counts as taken if a service with it is found in either the core or the global
        // module.
        return serviceSearch.findService(coreModule, serviceNameField.getText()) == null
                && serviceSearch.findService(globalModule, serviceNameField.getText()) == null ? null :
                new ValidationInfo(ServiceBundle.message("NewServiceDialog.validation.serviceNameTaken"), serviceNameField);
    }

    @Nullable
    private ValidationInfo validateInterfaceName() {
        String serviceInterfaceFqn = interfaceField.getClassFqn();
        // The name must be a valid qualified name and also contain a dot, so a class in the
        // default package is rejected. "OrderService" fails here, while "com.a.OrderService"
        // passes on to the suffix check.
        if (!PsiNameHelper.getInstance(project).isQualifiedName(serviceInterfaceFqn) || !serviceInterfaceFqn.contains(".")) {
            return new ValidationInfo(ServiceBundle.message("NewServiceDialog.validation.invalidFqn", "Service interface"), interfaceField.getChildComponent());
        }
        // The interface name must end in "Service". The bean has no matching suffix rule.
        return !serviceInterfaceFqn.endsWith(INTERFACE_NAME_POSTFIX)
                ? new ValidationInfo(ServiceBundle.message("NewServiceDialog.validation.invalidInterfaceName"), interfaceField.getChildComponent())
                : null;
    }

    @Nullable
    private ValidationInfo validateBeanName() {
        String serviceBeanFqn = beanField.getClassFqn();
        if (!PsiNameHelper.getInstance(project).isQualifiedName(serviceBeanFqn) || !serviceBeanFqn.contains(".")) {
            return new ValidationInfo(ServiceBundle.message("NewServiceDialog.validation.invalidFqn", "Service bean"), beanField.getChildComponent());
        }
        return null;
    }

    @Nullable
    private ValidationInfo validateInterfaceUnique() {
        // A name clash is reported on the whole browser, while format errors point at its child
        // component.
        return psiFacade.findClass(interfaceField.getClassFqn(), globalModuleScope) != null ?
                new ValidationInfo(ServiceBundle.message("NewServiceDialog.validation.nameTaken"), interfaceField) : null;
    }

    @Nullable
    private ValidationInfo validateBeanUnique() {
        return psiFacade.findClass(beanField.getClassFqn(), coreModuleScope) != null ?
                new ValidationInfo(ServiceBundle.message("NewServiceDialog.validation.nameTaken"), beanField) : null;
    }

    /**
     * Each change handler works out a base name and pushes it to the other two fields. Typing
     * "OrderService" sets the bean to "OrderServiceBean" and the service name to
     * "<namespace>_OrderService".
     */
    private void interfaceNameChanged() {
        String interfaceName = interfaceField.getClassName();
        setBeanName(interfaceName);
        setServiceName(interfaceName);
    }

    private void beanNameChanged() {
        String interfaceName = getInterfaceNameFromBean();
        setInterfaceName(interfaceName);
        setServiceName(interfaceName);
    }

    private void serviceNameChanged() {
        String interfaceName = getInterfaceNameFromServiceName();
        setInterfaceName(interfaceName);
        setBeanName(interfaceName);
    }

    /**
     * Skips empty names, so clearing one field leaves the others as they are. It also skips a
     * value already present, which ends the echo when the other fields' listeners fire back.
     */
    private void setInterfaceName(String baseName) {
        if (StringUtil.isNotEmpty(baseName) && !interfaceField.getClassName().equals(baseName)) {
            interfaceField.setClassName(baseName);
        }
    }

    private void setBeanName(String baseName) {
        // Compares the base name derived from the bean, not the raw bean name. So
        // "OrderServiceBean" already matches "OrderService" and is not rewritten.
        if (StringUtil.isNotEmpty(baseName) && !getInterfaceNameFromBean().equals(baseName)) {
            beanField.setClassName(baseName + BEAN_NAME_POSTFIX);
        }
    }

    private void setServiceName(String baseName) {
        // Rewrites the service name only when the part after the delimiter differs. Without this
        // check the listeners would keep setting each other.
        if (StringUtil.isNotEmpty(baseName) && !getInterfaceNameFromServiceName().equals(baseName)) {
            serviceNameField.setText(studioProject.getNamespace() + SERVICE_NAME_DELIMITER + baseName);
        }
    }

    @NotNull
    private String getInterfaceNameFromBean() {
        // "OrderServiceBean" gives "OrderService". The text is cut before the last "Bean".
        return StringUtil.substringBeforeLast(beanField.getClassName(), BEAN_NAME_POSTFIX);
    }

    @NotNull
    private String getInterfaceNameFromServiceName() {
        // substringAfter returns null when the text has no "_", and that case becomes "".
        // Otherwise everything after the first "_" is kept: "ns_OrderService" gives
        // "OrderService".
        String s = StringUtil.substringAfter(serviceNameField.getText(), SERVICE_NAME_DELIMITER);
        return s != null ? s : "";
    }

}
