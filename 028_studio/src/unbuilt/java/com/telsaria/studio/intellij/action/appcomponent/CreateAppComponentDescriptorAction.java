/*
 * Creates the project's app component descriptor XML, or rebuilds an existing one, and then opens
 * it in a text editor. doActionPerformed first checks the module prefix and, when it is the
 * literal "app", asks the user to confirm before going on. createAndOpenAppComponentDescriptor
 * then looks for an existing descriptor. If none is found it creates one; otherwise it asks a
 * second confirmation before recreating it. Only after a descriptor exists is the project writer
 * notified and the file opened, so the user may see up to two dialogs in sequence.
 */
package com.telsaria.studio.intellij.action.appcomponent;

import com.telsaria.studio.backend.appcomponent.AppComponentDescriptorLoader;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.ProjectWriter;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.intellij.CommonBundle;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.xml.XmlFile;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class CreateAppComponentDescriptorAction extends CubaProjectAction {

    public CreateAppComponentDescriptorAction() {
        super(PmResourceBundle.message("ProjectNavigatorContent.appComponentDescription"));
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        // Only the exact prefix "app" triggers the warning; any other prefix, including null, goes
        // straight to creation.
        if ("app".equals(StudioProject.getInstance(project).getModulePrefix())) {
            // showAndGet returns true only when the OK button, relabelled Continue, is pressed;
            // cancelling ends the action with nothing changed.
            if (StudioDialogManager.buildConfirmDialog(project)
                    .setTextAsHtml(AppResourceBundle.message("CreateAppComponentDescriptorAction.projectHaveDefaultPrefix",
                            "app"))
                    .setCustomOkButtonText(CommonBundle.getContinueButtonText())
                    .build().showAndGet()) {
                createAndOpenAppComponentDescriptor(project);
            }
        } else {
            createAndOpenAppComponentDescriptor(project);
        }
    }

    private void createAndOpenAppComponentDescriptor(Project project) {
        AppComponentDescriptorLoader loader = AppComponentDescriptorLoader.getInstance(project);

        XmlFile appComponentDescriptor;

        appComponentDescriptor = loader.findAppComponentDescriptor();
        // A null result means no descriptor was found, so one is created without asking.
        if (appComponentDescriptor == null) {
            appComponentDescriptor = loader.createAppComponentDescriptor();
        } else {
            // An existing descriptor is only overwritten after confirmation; cancelling returns
            // before any write, notification or editor opening.
            if (!StudioDialogManager.buildConfirmDialog(project)
                    .setTextAsHtml(AppResourceBundle.message("CreateAppComponentDescriptorAction.alreadyExist"))
                    .setCustomOkButtonText(CommonBundle.getContinueButtonText())
                    .build().showAndGet()) {
                return;
            }
            // The variable still holds the found file, so the virtual file lookup below serves
            // both the created and the recreated case.
            loader.recreateAppComponentDescriptor(appComponentDescriptor);
        }

        // Throws NullPointerException when the descriptor has no backing virtual file, before the
        // notification and the editor opening run.
        VirtualFile virtualFile = Objects.requireNonNull(appComponentDescriptor.getVirtualFile());
        ProjectWriter.getInstance(project).appComponentDescriptorCreated();
        // Passing false opens the editor without moving focus to it.
        FileEditorManager.getInstance(project).openTextEditor(new OpenFileDescriptor(project, virtualFile), false);
    }
}
