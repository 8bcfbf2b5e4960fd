/*
 * Creates the project's app component descriptor XML file and opens it in an editor. The action
 * first asks for confirmation when the project's module prefix is still "app". If a descriptor
 * already exists, it asks again and then rebuilds that file instead of making a new one. The
 * create or recreate work goes through AppComponentDescriptorLoader, and ProjectWriter is told
 * about the result before the editor opens.
 */
package com.telsaria.studio.intellij.action.appcomponent;

import com.telsaria.studio.backend.appcomponent.AppComponentDescriptorLoader;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.ProjectWriter;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.action.ProjectSyncRequired;
import com.intellij.CommonBundle;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.xml.XmlFile;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Implements ProjectSyncRequired alongside the CubaProjectAction base.
 */
public class CreateAppComponentDescriptorAction extends CubaProjectAction
    implements ProjectSyncRequired {

    /**
     * Module prefix value that triggers the extra confirmation; it is also passed as the argument
     * of the warning message.
     */
    private static final String APP = "app";
    private static final String CANCEL_BUTTON = "Cancel";

    public CreateAppComponentDescriptorAction() {
        super(PmResourceBundle.message("ProjectNavigatorContent.appComponentDescription"));
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        StudioProject studioProject = StudioProject.getInstance(project);
        if (APP.equals(studioProject.getModulePrefix())) {
            int choice = Messages.showOkCancelDialog(project,
                    AppResourceBundle.message("CreateAppComponentDescriptorAction.projectHaveDefaultPrefix", APP),
                    AppResourceBundle.message("ConfirmDialog.title"), CommonBundle.getContinueButtonText(), CANCEL_BUTTON,
                    Messages.getInformationIcon());
            if (choice == Messages.OK)
                createAndOpenAppComponentDescriptor(project);
        } else {
            createAndOpenAppComponentDescriptor(project);
        }
    }

    /**
     * An existing descriptor is never replaced without the user's OK; cancelling returns before
     * ProjectWriter is called or an editor opens.
     */
    private void createAndOpenAppComponentDescriptor(Project project) {
        AppComponentDescriptorLoader appComponentDescriptorLoader = AppComponentDescriptorLoader.getInstance(project);
        XmlFile appComponentDescriptor = appComponentDescriptorLoader.findAppComponentDescriptor();
        if (appComponentDescriptor == null)
            appComponentDescriptor = appComponentDescriptorLoader.createAppComponentDescriptor();
        else {
            int result = Messages.showOkCancelDialog(project,
                AppResourceBundle.message("CreateAppComponentDescriptorAction.alreadyExist"),
                AppResourceBundle.message("ConfirmDialog.title"), CommonBundle.getContinueButtonText(),
                CommonBundle.getCancelButtonText(), Messages.getInformationIcon());
            if (result != Messages.OK) return;
            appComponentDescriptorLoader.recreateAppComponentDescriptor(appComponentDescriptor);
        }
        // requireNonNull throws if the created or recreated PSI file has no backing virtual file,
        // so the editor is never opened on null.
        VirtualFile vFile = Objects.requireNonNull(appComponentDescriptor.getVirtualFile());
        ProjectWriter.getInstance(project).appComponentDescriptorCreated();
        OpenFileDescriptor descriptor = new OpenFileDescriptor(project, vFile);
        // The false argument opens the file without moving keyboard focus into the editor.
        FileEditorManager.getInstance(project).openTextEditor(descriptor, false);
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        // Update checks for this action run on the event dispatch thread.
        return ActionUpdateThread.EDT;
    }
}
