/*
 * Creates a Java enum from the IDE's "Enumeration.java" J2EE template in the global module and
 * then registers a localized message for it. Callers get the per-project service through
 * getInstance and pass the dialog's EnumerationCreationInfo. create runs the work in place when
 * write access is already held and otherwise wraps it in a write command named COMMAND_NAME, while
 * createInWriteCommandAction wraps it unconditionally. A missing package directory or an exception
 * during template or message creation makes the result null.
 */
package com.telsaria.studio.intellij.action.creation.enumeration;

import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.DirectoryUtil;
import com.telsaria.studio.backend.util.message.MessageUtilsWrapper;
import com.telsaria.studio.intellij.util.message.MessageUtils;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.lang.jvm.JvmModifier;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiJavaFile;

import java.util.Properties;

import org.jetbrains.annotations.Nullable;

public class EnumCreator {

    private static final String COMMAND_NAME = "Create Enum";

    private Project project;
    private Application application;

    public EnumCreator(Project project) {
        this.project = project;
        this.application = ApplicationManager.getApplication();
    }

    public static EnumCreator getInstance(Project project) {
        return ServiceManager.getService(project, EnumCreator.class);
    }

    @Nullable
    public PsiJavaFile create(EnumerationCreationDialog.EnumerationCreationInfo creationInfo) {
        // When the caller already holds write access, doCreate runs in place; otherwise the
        // command wrapper supplies the write access that file creation needs.
        return application.isWriteAccessAllowed()
                ? doCreate(creationInfo)
                : WriteCommandAction.writeCommandAction(project)
                .withName(COMMAND_NAME)
                .compute(() -> doCreate(creationInfo));

    }

    @Nullable
    private PsiJavaFile doCreate(EnumerationCreationDialog.EnumerationCreationInfo creationInfo) {
        // The directory is resolved from the package typed in the dialog, inside the GLOBAL
        // module, regardless of which directory the action was invoked on.
        PsiDirectory targetDir = DirectoryUtil.findOrCreatePackageDirectory(project, CubaModule.GLOBAL, creationInfo.packageName);

        if (targetDir == null) {
            return null;
        }

        FileTemplateManager fileTemplateManager = FileTemplateManager.getInstance(project);
        // The template's default variables are extended with three values from the dialog: the
        // class name, its package and the id type string.
        Properties properties = fileTemplateManager.getDefaultProperties();

        properties.setProperty("NAME", creationInfo.name);
        properties.setProperty("PACKAGE_NAME", creationInfo.packageName);
        properties.setProperty("ID_TYPE", creationInfo.idType);

        FileTemplate template = fileTemplateManager.getJ2eeTemplate("Enumeration.java");

        try {
            // The file is named after creationInfo.name; the cast assumes the template yields a
            // Java file, and a ClassCastException there falls into the catch below.
            PsiJavaFile createdFile = (PsiJavaFile) FileTemplateUtil.createFromTemplate(template, creationInfo.name,
                    properties, targetDir)
                    .getContainingFile();

            // Because this call sits inside the try, an exception while creating messages is
            // reported and the method returns null even though the file already exists.
            createLocalizedMessages(project, createdFile);
            return createdFile;
        } catch (Exception e) {
            // The error is posted as an event on the project instead of being rethrown, so control
            // falls through to return null.
            new ExceptionEvent("Exception while trying to create enum: '" + creationInfo.name + "'", e).post(project);
        }

        return null;
    }

    @Nullable
    @Deprecated
    public PsiJavaFile createInWriteCommandAction(EnumerationCreationDialog.EnumerationCreationInfo creationInfo) {
        return WriteCommandAction.writeCommandAction(project)
                .withName(COMMAND_NAME)
                .compute(() -> doCreate(creationInfo));
    }

    private void createLocalizedMessages(Project project, PsiJavaFile createdFile){
        // Only the first top-level class is considered; a file without classes gets no message.
        if (createdFile.getClasses().length == 0) {
            return;
        }
        PsiClass createdClass = createdFile.getClasses()[0];
        // Messages are created only for a non-abstract class that MetadataUtil.isEnum accepts.
        if (MetadataUtil.isEnum(createdClass) && !createdClass.hasModifier(JvmModifier.ABSTRACT)) {
            MessageUtils messageUtils = new MessageUtils(project);
            // The key is built from the class alone, with null as the second argument, and the
            // parsed descriptor message is then written for the project.
            String key = MessageUtilsWrapper.createFullMessageKey(createdClass, null);
            MessageUtils.createLocalizeMessage(project, messageUtils.parseDescriptorMessage(
                    key, createdClass));
        }
    }
}
