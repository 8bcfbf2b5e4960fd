/*
 * Writes a new config source file from a file template, using the class name, package, source type
 * and module held in a ConfigModel. execute wraps createConfig in one named write command, which
 * PSI changes require. A null result means the package directory could not be found or created, or
 * template creation failed.
 */
package com.telsaria.studio.intellij.action.creation.config;

import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.util.intellij.DirectoryUtil;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

import java.util.Properties;

public class ConfigCreator {

    public static final String SOURCE_TYPE_NAME = "SOURCE_TYPE";
    private Project project;
    private ConfigModel configModel;

    public ConfigCreator(Project project, ConfigModel configModel) {
        this.project = project;
        this.configModel = configModel;
    }

    public PsiElement execute() {
        return WriteCommandAction.writeCommandAction(project)
                .withName("Create CUBA Config")
                .compute(this::createConfig);
    }

    private PsiElement createConfig() {

        PsiDirectory packageDirectory =
                DirectoryUtil.findOrCreatePackageDirectory(project, configModel.getModule(), configModel.getPackageName());
        if (packageDirectory == null) {
            return null;
        }
        FileTemplateManager fileTemplateManager = FileTemplateManager.getInstance(project);
        Properties defaultProperties = fileTemplateManager.getDefaultProperties();
        // The template reads the source type as SOURCE_TYPE, set to the enum constant's name.
        defaultProperties.setProperty(SOURCE_TYPE_NAME, configModel.getSourceType().name());
        defaultProperties.setProperty(FileTemplate.ATTRIBUTE_NAME, configModel.getClassName());
        defaultProperties.setProperty(FileTemplate.ATTRIBUTE_PACKAGE_NAME, configModel.getPackageName());

        // The model's source language chooses between the Java and the Kotlin template name.
        FileTemplate template = fileTemplateManager.getJ2eeTemplate(
                configModel.selectTemplate("Config.java", "KtConfig.kt")
        );

        try {
            PsiElement config =
                    FileTemplateUtil.createFromTemplate(template, configModel.getClassName(), defaultProperties, packageDirectory);
            // The caller gets the whole new file rather than the element the template produced.
            return config.getContainingFile();
        } catch (Exception e) {
            // Failures are reported as an ExceptionEvent posted to the project instead of being
            // thrown, and null is returned.
            new ExceptionEvent("Exception while trying to create CUBA config: '" + configModel.getClassName() + "'", e).post(project);
            return null;
        }
    }
}
