/*
 * Creates an XML screen descriptor next to a given controller class and opens it. It picks a
 * fragment or screen template from the controller's type, requires a ".xml" name, and resolves the
 * package of the controller's directory. Each failed check shows a warning and stops before any
 * file is made. The file comes from an IDE J2EE file template with PACKAGE_NAME set. Afterwards a
 * "caption" message is ensured for the package, and the new file is opened in an editor.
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
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPackage;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class CreateScreenDescriptorActionHandler {
    private static final Logger log = Logger.getInstance(CreateScreenDescriptorActionHandler.class);

    public static void createScreenDescriptor(@NotNull PsiClass controllerClass, @NotNull String descriptorName) {
        String templateName;
        // The fragment check runs first, so a class that satisfies both checks gets the fragment
        // template.
        if (CubaWindows.isScreenFragmentController(controllerClass)) {
            templateName = "cuba_7_fragment-descriptor.xml";
        } else if (CubaWindows.isScreenController(controllerClass)) {
            templateName = "cuba_7_descriptor.xml";
        } else {
            CubaNotificationsManager.showNotification("Controller class should extend Screen either ScreenFragment",
                    NotificationType.WARNING,
                    controllerClass.getProject());
            return;
        }

        // Only the suffix is checked: "main.xml" passes, while "main" is rejected and no file is
        // made.
        if (!descriptorName.endsWith(".xml")) {
            CubaNotificationsManager.showNotification("Screen descriptor must have .xml extension",
                    NotificationType.WARNING,
                    controllerClass.getProject());
            return;
        }
        // The original file is used so a non-physical copy of the controller still resolves to the
        // real directory and virtual file.
        PsiFile controllerFile = controllerClass.getContainingFile().getOriginalFile();

        PsiDirectory targetDirectory = controllerFile.getContainingDirectory();

        PsiPackage targetPackage = JavaDirectoryService.getInstance().getPackage(targetDirectory);

        // A directory that maps to no Java package stops here with a warning.
        if (targetPackage == null) {
            CubaNotificationsManager.showNotification("Unable to determine target package",
                    NotificationType.WARNING,
                    controllerFile.getProject());
            return;
        }

        PsiFile createdDescriptor = createScreen(controllerFile.getProject(), templateName, targetDirectory, targetPackage, descriptorName);
        // A null result means creation failed and the error notification has already been shown.
        if (createdDescriptor == null) {
            return;
        }

        Module module = FileIndexFacade.getInstance(controllerFile.getProject()).getModuleForFile(controllerFile.getVirtualFile());

        LocMessageLoader fileNotesAccessor = LocMessageLoader.getInstance(controllerFile.getProject());
        // Loads the package's "caption" message for the controller's module. Only when it has no
        // values at all is "New Screen" stored under the "default" key and saved, so an existing
        // caption is left untouched.
        final LocMessage message = fileNotesAccessor.loadMessage(module, targetPackage.getQualifiedName(), "caption");
        if (message.getValues().isEmpty()) {
            message.getValues().put("default", "New Screen");
            fileNotesAccessor.saveMessage(module, targetPackage.getQualifiedName(), message);
        }

        // Opens the new descriptor with focus.
        FileEditorManager.getInstance(controllerFile.getProject()).openEditor(new OpenFileDescriptor(controllerFile.getProject(), createdDescriptor.getVirtualFile()), true);
    }

    /**
     * Adds PACKAGE_NAME, the target package's qualified name, to the manager's default template
     * properties, then creates the named file from the J2EE template in the target directory. Any
     * exception is logged at debug level, reported as an error notification, and turned into a
     * null result.
     */
    private static PsiFile createScreen(Project project, String templateName, PsiDirectory targetDirectory,
                                        PsiPackage targetPackage, String descriptorName) {
        FileTemplateManager manager = FileTemplateManager.getInstance(project);
        Properties properties = manager.getDefaultProperties();
        properties.setProperty("PACKAGE_NAME", targetPackage.getQualifiedName());

        FileTemplate template = manager.getJ2eeTemplate(templateName);

        try {
            return FileTemplateUtil.createFromTemplate(template,
                    descriptorName,
                    properties,
                    targetDirectory).getContainingFile();
        } catch (Exception e) {
            log.debug("Unable to create screen descriptor", e);
            CubaNotificationsManager.showNotification("Unable to create screen descriptor",
                    NotificationType.ERROR,
                    project);
            return null;
        }
    }
}
