/*
 * Creates a service inside an IntelliJ write command and returns the interface file and bean file
 * it generates. The template properties are built from the creation info first. Then the interface
 * package directory is found or created in the GLOBAL module, and the bean package directory in
 * CORE. Both files are generated from named templates using those properties. Finally the
 * interface's first class is registered in each service config whose file is named after its
 * module, and both files are stored as the command result.
 */
package com.telsaria.studio.intellij.action.creation.service;

import com.telsaria.studio.backend.model.ServiceConfig;
import com.telsaria.studio.backend.msg.ServiceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.serviced.RegisteredServicesLoader;
import com.telsaria.studio.backend.serviced.ServiceXmlParser;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.DirectoryUtil;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.Result;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ServiceWriter extends WriteCommandAction<ServiceCreationResult> {

    /**
     * Template variable names that the ServiceInterface.java and ServiceBean.java templates can
     * read; each is filled from the matching serviceCreationInfo field.
     */
    private static final String BEAN_NAME = "beanName";
    private static final String BEAN_PACKAGE = "beanPackage";
    private static final String INTERFACE_NAME = "interfaceName";
    private static final String INTERFACE_PACKAGE = "interfacePackage";
    private static final String SERVICE_NAME = "serviceName";

    private final FileTemplateManager templateManager;
    private final ServiceXmlParser serviceXmlParser;
    private ServiceCreationInfo serviceCreationInfo;

    protected ServiceWriter(Project project, ServiceCreationInfo serviceCreationInfo) {
        // The command is named "Create Service" and is given an empty file array, so no existing
        // files are passed to it.
        super(project, "Create Service", new PsiFile[0]);
        this.serviceCreationInfo = serviceCreationInfo;

        templateManager = FileTemplateManager.getInstance(getProject());
        serviceXmlParser = ServiceXmlParser.getInstance(getProject());
    }

    @Override
    protected void run(@NotNull Result<ServiceCreationResult> result) {
        Properties templateProperties = createTemplateProperties();

        PsiDirectory interfacePackage = DirectoryUtil
                .findOrCreatePackageDirectory(getProject(), CubaModule.GLOBAL, serviceCreationInfo.interfacePackage);
        // A null directory cancels the whole command with ProcessCanceledException before any file
        // is generated; the bean lookup likewise cancels it before templates are touched.
        if (interfacePackage == null)
            throw new ProcessCanceledException();

        PsiDirectory beanPackage = DirectoryUtil
                .findOrCreatePackageDirectory(getProject(), CubaModule.CORE, serviceCreationInfo.beanPackage);
        if (beanPackage == null)
            throw new ProcessCanceledException();

        FileTemplate interfaceTemplate = templateManager.getJ2eeTemplate("ServiceInterface.java");
        FileTemplate beanTemplate = templateManager.getJ2eeTemplate("ServiceBean.java");

        PsiFile interfaceFile;
        PsiFile beanFile;
        try {
            // The interface is created before the bean, and getContainingFile turns each created
            // element into its file.
            interfaceFile = FileTemplateUtil.createFromTemplate(interfaceTemplate, serviceCreationInfo.interfaceName,
                    templateProperties, interfacePackage).getContainingFile();
            beanFile = FileTemplateUtil.createFromTemplate(beanTemplate, serviceCreationInfo.beanName,
                    templateProperties, beanPackage).getContainingFile();
        } catch (RuntimeException e) {
            // Runtime exceptions are rethrown unchanged so they are not wrapped twice; checked
            // ones from createFromTemplate are wrapped so run needs no throws clause.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        Set<ServiceConfig> serviceConfigs = new HashSet<>();

        RegisteredServicesLoader loader = RegisteredServicesLoader.getInstance(getProject());
        // The loader reports each config through the callback, and the set collects them.
        loader.processServiceConfigs(serviceConfigs::add);

        // With no configs only an error notification is shown; the generated files stay and are
        // still returned as the result.
        if (serviceConfigs.isEmpty()) {
            CubaNotificationsManager.showNotification(null, ServiceBundle.message("Errors.serviceConfigNotFound"),
                    NotificationType.ERROR, getProject());
        }
        for (ServiceConfig serviceConfig : serviceConfigs) {
            CubaModule cubaModule = serviceConfig.getCubaModule();
            // Configs with a null module are skipped, and only a file named module name plus
            // "-spring.xml" gets the service, e.g. module "core" matches "core-spring.xml".
            if (cubaModule != null
                    && serviceConfig.getRealPath().getFileName().toString().equals(cubaModule.getModuleName() + "-spring.xml")) {
                // The cast and index 0 rely on the interface template yielding a Java file with at
                // least one class.
                serviceXmlParser.addService(serviceCreationInfo.serviceName, ((PsiJavaFile) interfaceFile).getClasses()[0],
                        serviceConfig);
            }
        }

        result.setResult(new ServiceCreationResult(interfaceFile, beanFile));
    }

    private Properties createTemplateProperties() {
        // The five entries are added on top of the default template properties; a null field in
        // serviceCreationInfo makes setProperty throw NullPointerException.
        Properties defaultProperties = templateManager.getDefaultProperties();

        defaultProperties.setProperty(BEAN_NAME, serviceCreationInfo.beanName);
        defaultProperties.setProperty(BEAN_PACKAGE, serviceCreationInfo.beanPackage);
        defaultProperties.setProperty(INTERFACE_NAME, serviceCreationInfo.interfaceName);
        defaultProperties.setProperty(INTERFACE_PACKAGE, serviceCreationInfo.interfacePackage);
        defaultProperties.setProperty(SERVICE_NAME, serviceCreationInfo.serviceName);

        return defaultProperties;
    }
}
