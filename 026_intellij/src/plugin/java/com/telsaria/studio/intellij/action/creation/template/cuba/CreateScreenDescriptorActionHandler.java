/*
 * Generates a screen XML descriptor next to a CUBA screen controller class and opens it in the
 * editor. The public entry point picks a template from the controller's kind, checks the file name
 * and resolves the controller's package, then hands off to the private helper that renders the
 * template into the controller's directory. Any failed step shows a notification and returns
 * early. After the file is created, an empty "caption" message for the package gets a "New Screen"
 * default before the descriptor is opened.
 */
package com.telsaria.studio.intellij.action.creation.template.cuba;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPackage;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class CreateScreenDescriptorActionHandler {

    private static final Logger log = Logger.getInstance(CreateScreenDescriptorActionHandler.class);

    public static void createScreenDescriptor(@NotNull PsiClass controllerClass, @NotNull String descriptorName) {

        String template;

        // The fragment check runs first, so a class that passes both checks gets the fragment
        // template.
        if (CubaWindows.isScreenFragmentController(controllerClass)) {
            template = "cuba_7_fragment-descriptor.xml";
        } else if (CubaWindows.isScreenController(controllerClass)) {
            template = "cuba_7_descriptor.xml";
        } else {
            CubaNotificationsManager.showNotification("Controller class should extend Screen either ScreenFragment",
                    NotificationType.WARNING, controllerClass.getProject());
            return;
        }

        // The match is case-sensitive and only checks the suffix, so "Screen.XML" is rejected
        // while "a.b.xml" passes.
        if (!descriptorName.endsWith(".xml")) {
            CubaNotificationsManager.showNotification("Screen descriptor must have .xml extension",
                    NotificationType.WARNING, controllerClass.getProject());
            return;
        }

        // getOriginalFile resolves to the original file when the class sits in a copy, so the
        // directory and virtual file used below belong to that file.
        PsiFile controllerFile = controllerClass.getContainingFile().getOriginalFile();
        PsiDirectory controllerDirectory = controllerFile.getContainingDirectory();
        // A null package means the directory has no Java package, so the template cannot be given
        // a package name.
        PsiPackage aPackage = JavaDirectoryService.getInstance().getPackage(controllerDirectory);
        if (aPackage == null) {
            CubaNotificationsManager.showNotification("Unable to determine target package", NotificationType.WARNING, controllerFile.getProject());
            return;
        }

        // A null result means the helper has already notified the user, so this method returns
        // without another message.
        PsiFile screenFile = createScreen(controllerFile.getProject(), template, controllerDirectory, aPackage, descriptorName);
        if (screenFile == null)
            return;

        // The module may be null when the file is not part of any module; it is passed on to the
        // loader as is.
        Module module = FileIndexFacade.getInstance(controllerFile.getProject()).getModuleForFile(controllerFile.getVirtualFile());
        LocMessageLoader loader = LocMessageLoader.getInstance(controllerFile.getProject());
        LocMessage locMessage = loader.loadMessage(module, aPackage.getQualifiedName(), "caption");
        // A default caption is written only when the message has no values yet, so existing
        // localized captions are left alone.
        if (locMessage.getValues().isEmpty()) {
            locMessage.getValues().put("default", "New Screen");
            loader.saveMessage(module, aPackage.getQualifiedName(), locMessage);
        }

        // The second argument asks the editor to take focus on the new descriptor.
        FileEditorManager.getInstance(controllerFile.getProject())
                .openEditor(new OpenFileDescriptor(controllerFile.getProject(), screenFile.getVirtualFile()), true);

    }

    /**
     * Returns the created file, or null after logging the exception and showing an error
     * notification.
     */
    private static PsiFile createScreen(Project project, String template, PsiDirectory targetDirectory, PsiPackage aPackage, String name) {
        FileTemplateManager fileTemplateManager = FileTemplateManager.getInstance(project);
        Properties defaultProperties = fileTemplateManager.getDefaultProperties();
        // The package name is set on the template's properties so the template can use the
        // controller's qualified package.
        defaultProperties.setProperty(FileTemplate.ATTRIBUTE_PACKAGE_NAME, aPackage.getQualifiedName());

        FileTemplate fileTemplate = fileTemplateManager.getJ2eeTemplate(template);

        try {
            // Any exception thrown while rendering or writing, such as a file with that name
            // already existing, is caught below rather than passed to the caller.
            PsiElement element = FileTemplateUtil.createFromTemplate(fileTemplate, name, defaultProperties, targetDirectory);
            return element.getContainingFile();
        } catch (Exception e) {
            log.debug("Unable to create screen descriptor", e);
            CubaNotificationsManager.showNotification("Unable to create screen descriptor", NotificationType.ERROR, project);
        }
        return null;
    }
}
