/*
 * Generates an enumeration source file from a project file template and then creates its localized
 * message entries. One instance per project is obtained as a service. create runs doCreate inside
 * a write command named "Create Enum" unless write access is already held. doCreate resolves the
 * package directory in GLOBAL, fills the template properties and creates the file. Any failure is
 * reported as an ExceptionEvent and ends in a null result.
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
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;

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
        // One instance per project, obtained as a project service; the constructor takes that
        // project.
        return ServiceManager.getService(project, EnumCreator.class);
    }

    @Nullable
    public PsiFile create(EnumerationCreationDialog.EnumerationCreationInfo creationInfo) {
        // If the caller already holds write access, doCreate runs directly. Otherwise it is
        // wrapped in a named WriteCommandAction, whose value is returned from compute.
        return application.isWriteAccessAllowed()
                ? doCreate(creationInfo)
                : WriteCommandAction.writeCommandAction(project)
                .withName(COMMAND_NAME)
                .compute(() -> doCreate(creationInfo));
    }

    @Nullable
    private PsiFile doCreate(EnumerationCreationDialog.EnumerationCreationInfo creationInfo) {
        PsiDirectory targetPackageDirectory = DirectoryUtil.findOrCreatePackageDirectory(project, CubaModule.GLOBAL, creationInfo.packageName);
        // Returns null without creating anything when the package directory cannot be resolved in
        // GLOBAL.
        if (targetPackageDirectory == null) return null;
        // Create class file
        FileTemplateManager templateManager = FileTemplateManager.getInstance(project);
        // Starts from the template manager's default properties and adds NAME, PACKAGE_NAME and
        // ID_TYPE. ID_TYPE is the value produced by the dialog, such as "String", "Integer" or
        // "Int".
        Properties properties = templateManager.getDefaultProperties();
        properties.setProperty("NAME", creationInfo.name);
        properties.setProperty("PACKAGE_NAME", creationInfo.packageName);
        properties.setProperty("ID_TYPE", creationInfo.idType);
        // The template name is chosen between the Java and Kotlin variants by the creation info.
        FileTemplate fileTemplate = templateManager.getJ2eeTemplate(creationInfo.selectTemplate("Enumeration.java", "KtEnumeration.kt"));

        try {
            // If the created file is not a PsiClassOwner, the cast throws and lands in the catch
            // below, like any template failure.
            PsiClassOwner enumFile = (PsiClassOwner) FileTemplateUtil.createFromTemplate(fileTemplate, creationInfo.name, properties, targetPackageDirectory).getContainingFile();
            createLocalizedMessages(project, enumFile);
            return enumFile;
        } catch (Exception exception) {
            // Failures are posted as an event for the project rather than thrown, and the method
            // then returns null.
            new ExceptionEvent("Exception while trying to create enum: '" + creationInfo.name + "'", exception).post(project);
        }
        return null;
    }

    private void createLocalizedMessages(Project project, PsiClassOwner enumFile) {
        // Only the first class in the file is examined; a file with no classes gets no messages.
        if (enumFile.getClasses().length == 0) return;
        PsiClass pc = enumFile.getClasses()[0];
        // Skips message creation unless MetadataUtil treats the class as an enum and it is not
        // abstract.
        if (!MetadataUtil.isEnum(pc) || pc.hasModifier(JvmModifier.ABSTRACT)) return;

        MessageUtils messageUtils = new MessageUtils(project);
        // Builds the full message key for the class with a null second argument, parses it into a
        // descriptor message, and creates the localized message from that.
        MessageUtils.createLocalizeMessage(project, messageUtils
                .parseDescriptorMessage(MessageUtilsWrapper.createFullMessageKey(pc, null), pc));
    }
}
