/*
 * Generates a config class from the "Config.java" J2EE template in the module and package held by
 * a ConfigModel. execute runs createConfig inside a named write command and returns the created
 * file. It returns null when the directory can't be obtained or template creation fails.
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

    /**
     * Template property key that receives the source type's enum constant name, for example
     * "DATABASE".
     */
    public static final String SOURCE_TYPE_NAME = "SOURCE_TYPE";
    private Project project;
    private ConfigModel configModel;

    public ConfigCreator(Project project, ConfigModel configModel) {
        this.project = project;
        this.configModel = configModel;
    }

    public PsiElement execute() {
        // The command name labels this change, for example in undo history; compute returns
        // createConfig's result.
        return WriteCommandAction.writeCommandAction(project)
                .withName("Create CUBA Config")
                .compute(this::createConfig);
    }

    private PsiElement createConfig() {
        PsiDirectory directory = DirectoryUtil.findOrCreatePackageDirectory(project, configModel.getModule(),
                configModel.getPackageName());

        // No directory for the package in the chosen module, so nothing is generated.
        if (directory == null) {
            return null;
        }

        FileTemplateManager templateManager = FileTemplateManager.getInstance(project);
        Properties properties = templateManager.getDefaultProperties();
        properties.setProperty(SOURCE_TYPE_NAME, configModel.getSourceType().name());
        properties.setProperty(FileTemplate.ATTRIBUTE_NAME, configModel.getClassName());
        properties.setProperty(FileTemplate.ATTRIBUTE_PACKAGE_NAME, configModel.getPackageName());
        FileTemplate template = templateManager.getJ2eeTemplate("Config.java");

        try {
            return FileTemplateUtil.createFromTemplate(template, configModel.getClassName(), properties, directory).getContainingFile();
        } catch (Exception e) {
            // The failure is reported by posting an event, and execution falls through to return
            // null.
            new ExceptionEvent("Exception while trying to create CUBA config: '" + configModel.getClassName() + "'", e).post(project);
        }
        return null;
    }
}
