/*
 * Creates a service's two source files from file templates and registers the service in the WEB
 * and PORTAL spring configs, all inside one write command. The properties built from
 * ServiceCreationInfo feed both templates. The interface goes into a package directory in GLOBAL
 * and the bean into one in CORE, and each directory is found or created. A missing directory or
 * any failure while creating the files ends the command with ProcessCanceledException.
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
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.util.CommonProcessors.CollectProcessor;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import one.util.streamex.StreamEx;

public class ServiceCreator {

    /**
     * Template variable names. createTemplateProperties fills them from ServiceCreationInfo, so
     * both templates can refer to both classes and the service name.
     */
    private static final String BEAN_NAME = "beanName";
    private static final String BEAN_PACKAGE = "beanPackage";
    private static final String INTERFACE_NAME = "interfaceName";
    private static final String INTERFACE_PACKAGE = "interfacePackage";
    private static final String SERVICE_NAME = "serviceName";

    private final FileTemplateManager templateManager;
    private final SpringXmlParser springXmlParser;
    private Project project;
    private ServiceCreationInfo serviceCreationInfo;

    protected ServiceCreator(Project project, ServiceCreationInfo serviceCreationInfo) {
        this.project = project;
        this.serviceCreationInfo = serviceCreationInfo;

        this.templateManager = FileTemplateManager.getInstance(project);
        this.springXmlParser = SpringXmlParser.getInstance(project);
    }

    public ServiceCreationResult execute() {
        // compute runs run() as a single write command named "Create Service" and returns its
        // result.
        return WriteCommandAction.writeCommandAction(project)
                .withName("Create Service")
                .compute(this::run);
    }

    protected ServiceCreationResult run() {
        final Properties props = createTemplateProperties();

        PsiDirectory interfaceDirectory = DirectoryUtil.findOrCreatePackageDirectory(project, CubaModule.GLOBAL, serviceCreationInfo.interfacePackage);
        // A missing interface directory ends the command before any file is created.
        if (interfaceDirectory == null) {
            throw new ProcessCanceledException();
        }

        PsiDirectory beanDirectory = DirectoryUtil.findOrCreatePackageDirectory(project, CubaModule.CORE, serviceCreationInfo.beanPackage);
        if (beanDirectory == null) {
            throw new ProcessCanceledException();
        }

        // ServiceCreationInfo chooses between the Java and Kotlin template names for each file.
        FileTemplate interfaceTemplate = templateManager.getJ2eeTemplate(serviceCreationInfo.selectTemplate(
                "ServiceInterface.java", "KtServiceInterface.kt"));
        FileTemplate beanTemplate = templateManager.getJ2eeTemplate(serviceCreationInfo.selectTemplate(
                "ServiceBean.java", "KtServiceBean.kt"));

        try {
            // createFromTemplate returns the created element, and getContainingFile gives its
            // file. The interface is created before the bean.
            PsiFile interfaceFile = FileTemplateUtil.createFromTemplate(interfaceTemplate, serviceCreationInfo.interfaceName, props, interfaceDirectory).getContainingFile();
            PsiFile beanFile = FileTemplateUtil.createFromTemplate(beanTemplate, serviceCreationInfo.beanName, props, beanDirectory).getContainingFile();
            // Only the interface file is passed on for registration. It is cast so its declared
            // classes can be read.
            registerService((PsiClassOwner) interfaceFile);
            return new ServiceCreationResult(interfaceFile, beanFile);
        } catch (Exception e) {
            // Any failure is posted as an ExceptionEvent and then turned into
            // ProcessCanceledException, so the command ends without returning a result.
            new ExceptionEvent(this, e, "Error during service creation").post(project);
            throw new ProcessCanceledException();
        }
    }

    private void registerService(PsiClassOwner interfaceFile) {
        CollectProcessor<SpringConfig> configCollectProcessor = new CollectProcessor<>();
        SpringConfigLoader.getInstance(project).processServiceConfigs(configCollectProcessor);
        // Finding no service configs only raises a warning. Creation goes on, and the loop below
        // then registers nothing.
        if (configCollectProcessor.getResults().isEmpty()) {
            CubaNotificationsManager.showNotification(null, ServiceBundle.message("Errors.serviceConfigNotFound"), NotificationType.WARNING, project);
        }

        // Only WEB and PORTAL configs are kept, grouped by module, so each of those modules gets
        // at most one registration.
        Map<CubaModule, List<SpringConfig>> configs = StreamEx.of(configCollectProcessor.getResults())
                .filter(config -> config.getCubaModule() == CubaModule.WEB || config.getCubaModule() == CubaModule.PORTAL)
                .groupingBy(SpringConfig::getCubaModule);

        for (Map.Entry<CubaModule, List<SpringConfig>> entry : configs.entrySet()) {
            CubaModule cubaModule = entry.getKey();
            List<SpringConfig> configList = entry.getValue();

            // Prefers the config whose file name is the module name plus "-spring.xml". Failing
            // that, the last config in the group is used, and a group from groupingBy is never
            // empty.
            SpringConfig springConfig = StreamEx.of(configList)
                    .findFirst(config -> config.getRealPath().getFileName().toString().equals(cubaModule.getModuleName() + "-spring.xml"))
                    .orElse(configList.get(configList.size() - 1));

            springXmlParser.addService(
                    serviceCreationInfo.serviceName, interfaceFile.getClasses()[0], springConfig
            );
        }
    }

    private Properties createTemplateProperties() {
        // Starts from the template manager's default properties and adds the five service keys on
        // top.
        Properties props = templateManager.getDefaultProperties();
        props.setProperty(BEAN_NAME, serviceCreationInfo.beanName);
        props.setProperty(BEAN_PACKAGE, serviceCreationInfo.beanPackage);
        props.setProperty(INTERFACE_NAME, serviceCreationInfo.interfaceName);
        props.setProperty(INTERFACE_PACKAGE, serviceCreationInfo.interfacePackage);
        props.setProperty(SERVICE_NAME, serviceCreationInfo.serviceName);
        return props;
    }

}
