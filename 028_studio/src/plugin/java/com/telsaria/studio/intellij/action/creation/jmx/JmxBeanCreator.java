/*
 * Creates the JMX bean described by a JmxBeanModel inside one write command. It finds or creates
 * the package directory in the model's module, generates an MBean interface and a bean class from
 * two file templates, then registers the bean in the Spring configs reported for the module. It
 * returns the interface and the bean, in that order, or an empty array when no directory is
 * available. On any exception it posts an ExceptionEvent and throws ProcessCanceledException.
 */
package com.telsaria.studio.intellij.action.creation.jmx;

import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.serviced.SpringConfigLoader;
import com.telsaria.studio.backend.serviced.SpringXmlParser;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.DirectoryUtil;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

public class JmxBeanCreator {
    private final Project project;
    private final JmxBeanModel model;

    public JmxBeanCreator(Project project, JmxBeanModel model) {
        this.project = project;
        this.model = model;
    }

    /**
     * create changes files and PSI, so it runs inside a named write command, and compute hands its
     * array back to the caller.
     */
    public PsiElement[] execute() {
        return WriteCommandAction.writeCommandAction(project)
                .withName("Create JMX Bean")
                .compute(this::create);
    }

    private PsiElement[] create() {
        PsiDirectory directory = DirectoryUtil.findOrCreatePackageDirectory(
                project,
                model.getModule(),
                model.getPackageName());

        // Without a package directory nothing is generated, and the caller receives an empty
        // array.
        if (directory == null) {
            return PsiElement.EMPTY_ARRAY;
        }

        CubaModule cubaModule = CubaModule.fromModule(model.getModule());

        try {
            FileTemplateManager templateManager =
                    FileTemplateManager.getInstance(project);
            PsiElement mbeanInterface = createBMeanInterface(templateManager, directory);
            PsiElement mbeanBean = createBMeanBean(templateManager, directory);

            SpringXmlParser springXmlParser = SpringXmlParser.getInstance(project);
            // Records which CubaModules already received the bean, so only the first config of
            // each module gets addMBean; for configs from CORE, CORE, GLOBAL the bean is added
            // twice, once per module.
            Set<CubaModule> processedModules = new LinkedHashSet<>();
            SpringConfigLoader.getInstance(project).processModuleServiceConfigs(
                    cubaModule, springConfig -> {
                        if (processedModules.add(springConfig.getCubaModule())) {
                            springXmlParser.addMBean(
                                    model.getBeanName(),
                                    model.getBeanClassName(),
                                    springConfig);
                        }
                        // The callback returns true for every config, including the duplicates it
                        // skips.
                        return true;
                    });

            return new PsiElement[]{mbeanInterface, mbeanBean};
        } catch (Exception e) {
            new ExceptionEvent("Exception while trying to create mbean: '" +
                    model.getInterfaceClassName() + "'", e)
                    .post(project);
        }

        // Reached only after the catch block, so a failure ends the command with an exception
        // instead of a result, and the caller never gets a partial array.
        throw new ProcessCanceledException();
    }

    /**
     * Fills NAME, PACKAGE_NAME and DESCRIPTION for the interface template and names the new file
     * after the interface class.
     */
    private PsiElement createBMeanInterface(FileTemplateManager templateManager,
                                         PsiDirectory directory) throws Exception {
        Properties defaultProperties = templateManager.getDefaultProperties();
        defaultProperties.setProperty("NAME", model.getInterfaceClassName());
        defaultProperties.setProperty("PACKAGE_NAME", model.getPackageName());
        defaultProperties.setProperty("DESCRIPTION", model.getDescription());

        FileTemplate jmxInterfaceTemplate =
                templateManager.getJ2eeTemplate("MBeanInterface.java");
        return FileTemplateUtil.createFromTemplate(jmxInterfaceTemplate,
                model.getInterfaceClassName(), defaultProperties, directory);
    }

    /**
     * The bean template gets BEAN_NAME and INTERFACE_NAME in addition to the name and package, so
     * the generated class can refer to its interface; no description is passed.
     */
    private PsiElement createBMeanBean(FileTemplateManager templateManager,
                                    PsiDirectory directory) throws Exception {
        Properties defaultProperties = templateManager.getDefaultProperties();
        defaultProperties.setProperty("NAME", model.getBeanClassName());
        defaultProperties.setProperty("PACKAGE_NAME", model.getPackageName());
        defaultProperties.setProperty("BEAN_NAME", model.getBeanName());
        defaultProperties.setProperty("INTERFACE_NAME", model.getInterfaceClassName());

        FileTemplate jmxBeanTemplate =
                templateManager.getJ2eeTemplate("MBeanBean.java");
        return FileTemplateUtil.createFromTemplate(jmxBeanTemplate,
                model.getBeanClassName(), defaultProperties, directory);
    }
}
