/*
 * Creates a new service as two Java files, an interface in the global module and a bean in the
 * core module, and registers the interface in the Spring service config. execute runs run inside
 * one write command, so the whole sequence happens in a single write action under one command
 * name. run fills the template properties, resolves both package directories, renders both
 * templates and then registers the interface. A missing directory or any failure while rendering
 * or registering ends with ProcessCanceledException; failures in the try block are first posted as
 * an ExceptionEvent.
 */
package com.telsaria.studio.intellij.action.creation.service;

import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.SpringConfig;
import com.telsaria.studio.backend.msg.ServiceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.serviced.SpringConfigLoader;
import com.telsaria.studio.backend.serviced.SpringXmlParser;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.DirectoryUtil;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.util.CommonProcessors;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ServiceCreator {

    protected ServiceCreator(Project project,
                             ServiceCreationInfo serviceCreationInfo) {
        this.project = project;
        this.serviceCreationInfo = serviceCreationInfo;
        templateManager = FileTemplateManager.getInstance(project);
        springXmlParser = SpringXmlParser.getInstance(project);
    }

    /**
     * Goes through WriteCommandAction because run creates PSI files and edits Spring XML, and both
     * need write access. The result of run is passed straight back to the caller.
     */
    public ServiceCreationResult execute() {
        return WriteCommandAction.writeCommandAction(project)
                .withName("Create Service")
                .compute(this::run);
    }

    protected ServiceCreationResult run() {
        // The properties are built before any directory is touched, so both templates get the same
        // five values.
        Properties templateProperties = createTemplateProperties();

        // The interface package lives in the GLOBAL module and the bean package in CORE. A null
        // directory cancels the action before any file is created.
        PsiDirectory interfacePackageDirectory = DirectoryUtil.findOrCreatePackageDirectory(
                project, CubaModule.GLOBAL, serviceCreationInfo.interfacePackage);
        if (interfacePackageDirectory == null) {
            throw new ProcessCanceledException();
        }

        PsiDirectory beanPackageDirectory = DirectoryUtil.findOrCreatePackageDirectory(
                project, CubaModule.CORE, serviceCreationInfo.beanPackage);
        if (beanPackageDirectory == null) {
            throw new ProcessCanceledException();
        }

        FileTemplate interfaceTemplate =
                templateManager.getJ2eeTemplate("ServiceInterface.java");
        FileTemplate beanTemplate =
                templateManager.getJ2eeTemplate("ServiceBean.java");

        // Both files are rendered before registration. A failure in registerService therefore
        // comes after both files have already been written inside this command.
        try {
            // createFromTemplate returns an element, and getContainingFile turns it into the file
            // that is handed back in the result.
            PsiFile serviceInterface = FileTemplateUtil.createFromTemplate(interfaceTemplate,
                    serviceCreationInfo.interfaceName, templateProperties, interfacePackageDirectory).getContainingFile();
            PsiFile serviceBean = FileTemplateUtil.createFromTemplate(beanTemplate, serviceCreationInfo.beanName,
                    templateProperties, beanPackageDirectory).getContainingFile();

            // Only the interface file is registered. Its first declared class is passed on as the
            // service type.
            registerService((PsiJavaFile) serviceInterface);

            return new ServiceCreationResult(serviceInterface, serviceBean);
        } catch (Exception e) {
            new ExceptionEvent(this, e, "Error during service creation")
                    .post(project);

            throw new ProcessCanceledException();
        }
    }

    /**
     * Collects every service config from SpringConfigLoader and adds the service to each config
     * whose file is named after its own module. For example, a module named x only matches a file
     * called x-spring.xml.
     */
    private void registerService(PsiJavaFile psiJavaFile) {
        List<SpringConfig> results = new ArrayList<>();
        CommonProcessors.CollectProcessor<SpringConfig> processor = new CommonProcessors.CollectProcessor<>(results);
        SpringConfigLoader.getInstance(project).processServiceConfigs(processor);

        // With no configs at all the user gets a warning notification, and the loop below then
        // registers nothing.
        if (results.isEmpty()) {
            CubaNotificationsManager.showNotification(null,
                    ServiceBundle.message("Errors.serviceConfigNotFound", new Object[0]),
                    NotificationType.WARNING, project);

        }

        for (SpringConfig serviceConfig : results) {
            CubaModule module = serviceConfig.getCubaModule();
            // Configs with no module, or whose file name does not match the module-name pattern,
            // are skipped.
            if (module != null && serviceConfig.getRealPath().getFileName().toString()
                    .equals(module.getModuleName() + "-spring.xml")) {
                springXmlParser.addService(
                        serviceCreationInfo.serviceName,
                        psiJavaFile.getClasses()[0],
                        serviceConfig);
            }
        }
    }

    /**
     * Starts from the manager's default properties and adds the creation values under the keys
     * declared below. Both templates read them from this same set.
     */
    private Properties createTemplateProperties() {
        Properties properties = templateManager.getDefaultProperties();
        properties.setProperty(BEAN_NAME, serviceCreationInfo.beanName);
        properties.setProperty(BEAN_PACKAGE, serviceCreationInfo.beanPackage);
        properties.setProperty(INTERFACE_NAME, serviceCreationInfo.interfaceName);
        properties.setProperty(INTERFACE_PACKAGE, serviceCreationInfo.interfacePackage);
        properties.setProperty(SERVICE_NAME, serviceCreationInfo.serviceName);
        return properties;
    }

    private static final String BEAN_NAME = "beanName";
    private static final String BEAN_PACKAGE = "beanPackage";
    private static final String INTERFACE_NAME = "interfaceName";
    private static final String INTERFACE_PACKAGE = "interfacePackage";
    private static final String SERVICE_NAME = "serviceName";

    /**
     * Holds the two created files for the caller. The interface file comes first and the bean file
     * second.
     */
    static class ServiceCreationResult {
        final PsiFile interfaceFile;
        final PsiFile beanFile;

        ServiceCreationResult(PsiFile interfaceFile, PsiFile beanFile) {
            this.interfaceFile = interfaceFile;
            this.beanFile = beanFile;
        }
    }

    private final FileTemplateManager templateManager;
    private final SpringXmlParser springXmlParser;
    private Project project;
    private ServiceCreationInfo serviceCreationInfo;
}
