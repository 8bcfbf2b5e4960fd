/*
 * Generates the MBean interface and bean source files described by a JmxBeanModel. On platforms
 * older than 7.1, it also registers the bean in the Spring XML configs of the chosen module.
 * execute wraps create in a write command, and create resolves the package directory, fills two
 * file templates through the createBMean methods and returns the two new elements. Any exception
 * during generation is posted as an ExceptionEvent and turned into a ProcessCanceledException.
 */
package com.telsaria.studio.intellij.action.creation.jmx;

import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.SpringConfig;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.serviced.SpringConfigLoader;
import com.telsaria.studio.backend.serviced.SpringXmlParser;
import com.telsaria.studio.backend.util.PlatformVersion;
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

import org.apache.commons.lang3.StringUtils;

public class JmxBeanCreator {

    private final Project project;
    private final JmxBeanModel model;
    private final StudioProject studioProject;

    public JmxBeanCreator(Project project, JmxBeanModel model) {
        this.project = project;
        this.model = model;
        studioProject = StudioProject.getInstance(project);
    }

    /**
     * Runs create inside a named write command, so the PSI changes happen under write access and
     * show up as a single "Create JMX Bean" undo step.
     */
    public PsiElement[] execute() {
        return WriteCommandAction.writeCommandAction(project)
                .withName("Create JMX Bean").compute(this::create);
    }

    private PsiElement[] create() {
        PsiDirectory directory = DirectoryUtil
                .findOrCreatePackageDirectory(project, model.getModule(), model.getPackageName());
        // If the package directory can be neither found nor created, nothing is generated and an
        // empty array is returned.
        if (directory == null) return PsiElement.EMPTY_ARRAY;
        CubaModule module = CubaModule.fromModule(model.getModule());

        try {
            FileTemplateManager templateManager = FileTemplateManager.getInstance(project);

            // The interface is created first and then the bean; if the bean template throws, the
            // interface file already exists when control reaches the catch.
            PsiElement iface = createBMeanInterface(templateManager, directory);
            PsiElement bean = createBMeanBean(templateManager, directory);

            // From platform 7.1 on, this step adds no Spring XML registration.
            if (!PlatformVersion.platform_7_1_plus(project)) {
                SpringXmlParser springXmlParser = SpringXmlParser.getInstance(project);
                LinkedHashSet<CubaModule> cubaModules = new LinkedHashSet<>();

                // register the MBean once per CUBA module in the Spring XML configs
                SpringConfigLoader.getInstance(project).processModuleServiceConfigs(module, (SpringConfig config) -> {
                    // LinkedHashSet.add returns false for a CUBA module already seen, so when
                    // several configs belong to one module, only the first of them gets the MBean
                    // entry.
                    if (cubaModules.add(config.getCubaModule())) {
                        springXmlParser.addMBean(model.getBeanName(), model.getBeanClassName(), config);
                    }
                    return true;
                });
            }

            return new PsiElement[]{iface, bean};
        } catch (Exception e) {
            // Any failure, whether from the templates or from the XML step, is posted with the
            // interface name, and the cancellation exception then replaces the result.
            new ExceptionEvent("Exception while trying to create mbean: '" + model.getInterfaceClassName() + "'", e)
                    .post(project);
            throw new ProcessCanceledException();
        }
    }

    private PsiElement createBMeanInterface(FileTemplateManager templateManager, PsiDirectory directory) {
        Properties properties = templateManager.getDefaultProperties();
        properties.setProperty(FileTemplate.ATTRIBUTE_NAME, model.getInterfaceClassName());
        properties.setProperty(FileTemplate.ATTRIBUTE_PACKAGE_NAME, model.getPackageName());
        properties.setProperty("DESCRIPTION", model.getDescription());
        // The interface template gets the uncapitalized bean class name, so Settings becomes
        // settings. The bean template instead receives the full bean name, such as demo_Settings.
        properties.setProperty("BEAN_NAME", StringUtils.uncapitalize(model.getBeanClassName()));
        // Passed as the text true or false.
        properties.setProperty("PLATFORM_7_1", String.valueOf(PlatformVersion.platform_7_1_plus(project)));
        properties.setProperty("MODULE", studioProject.getNamespace());

        // Chooses between the Java and Kotlin template names through the model.
        String templateName = model.selectTemplate("MBeanInterface.java", "KtMBeanInterface.kt");
        FileTemplate template = templateManager.getJ2eeTemplate(templateName);
        // Creates the file in the package directory from the filled properties and returns the
        // created element.
        return FileTemplateUtil.createFromTemplate(template, model.getInterfaceClassName(), properties, directory);
    }

    private PsiElement createBMeanBean(FileTemplateManager templateManager, PsiDirectory directory) {
        Properties properties = templateManager.getDefaultProperties();
        properties.setProperty(FileTemplate.ATTRIBUTE_NAME, model.getBeanClassName());
        properties.setProperty(FileTemplate.ATTRIBUTE_PACKAGE_NAME, model.getPackageName());
        properties.setProperty("BEAN_NAME", model.getBeanName());
        // Lets the bean template refer to the interface generated alongside it.
        properties.setProperty("INTERFACE_NAME", model.getInterfaceClassName());

        String templateName = model.selectTemplate("MBeanBean.java", "KtMBeanBean.kt");
        FileTemplate template = templateManager.getJ2eeTemplate(templateName);
        return FileTemplateUtil.createFromTemplate(template, model.getBeanClassName(), properties, directory);
    }

}
