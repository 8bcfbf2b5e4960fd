/*
 * Creates a file in a given directory from a named IDE file template. The template's properties
 * are filled with the directory's Java package name plus the parameters supplied by the caller.
 * The project, template name and parameter map are fixed at construction, so one instance can
 * create several files from the same template. Any failure yields null rather than throwing: an
 * unknown template name, an exception during creation, or a created element that is not a PsiFile.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.backend.util.FileCreator;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPackage;

import java.util.Map;
import java.util.Properties;

public class TemplateFileCreator implements FileCreator {

    private Project project;
    private String templateName;
    private Map<String, String> parameters;

    public TemplateFileCreator(Project project, String templateName, Map<String, String> parameters) {
        this.project = project;
        this.templateName = templateName;
        this.parameters = parameters;
    }

    public PsiFile createFile(PsiDirectory parentFolder, String fileName) {
        // A directory that maps to no Java package keeps the package name empty.
        String packageName = "";
        PsiPackage pack = JavaDirectoryService.getInstance().getPackage(parentFolder);
        if (pack != null) {
            packageName = pack.getQualifiedName();
        }
        final Properties defaultProperties = FileTemplateManager.getInstance(project).getDefaultProperties();
        defaultProperties.setProperty(FileTemplate.ATTRIBUTE_PACKAGE_NAME, packageName);

        // Caller parameters are written after the package name, so a parameter keyed
        // FileTemplate.ATTRIBUTE_PACKAGE_NAME overrides the value derived from the directory.
        for (String key : parameters.keySet()) {
            defaultProperties.setProperty(key, parameters.get(key));
        }

        // The name is looked up only among the J2EE templates, and if none matches, no file is
        // created.
        FileTemplate template = FileTemplateManager.getInstance(project).getJ2eeTemplate(templateName);
        if (template == null)
            return null;
        try {
            PsiElement file = FileTemplateUtil.createFromTemplate(template, fileName, defaultProperties, parentFolder);
            // If the created element is not a PsiFile, null is returned as well.
            return file instanceof PsiFile ? (PsiFile) file : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
