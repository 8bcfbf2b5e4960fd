/*
 * Opens the selected view in ViewEditorDialog and writes accepted changes back. customUpdate
 * enables the action only when no project sync is running, a view is selected and
 * AppStudioUtils.b() returns true. In the view config editor the action stays visible but disabled
 * when these conditions fail; elsewhere it is hidden. doActionPerformed wraps the selected
 * ViewItem in a ViewPsi, builds a ViewModel from it for the dialog, and on confirmation passes
 * both to ViewController.commitView.
 */
package com.telsaria.studio.intellij.action.view;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.ViewModel;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.view.ViewController;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.view.ViewEditorDialog;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class EditViewAction extends CubaProjectAction {

    @Override
    protected boolean customUpdate(@NotNull AnActionEvent e, @NotNull Project project) {
        Presentation presentation = e.getPresentation();
        boolean configEditorAction = CubaActionUtil.getActionPlace(e) == ActionPlace.CUBA_VIEW_CONFIG_EDITOR;
        boolean enable = !StudioProject.getInstance(project).isSyncInProgress() &&
                CubaActionUtil.getSelectedView(project, e.getDataContext()) != null &&
                AppStudioUtils.b();
        // In the config editor the action is always visible, and the enabled flag alone reflects
        // the state.
        presentation.setVisible(enable || configEditorAction);
        presentation.setEnabled(enable);
        return true;
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        ViewItem viewItem = CubaActionUtil.getSelectedView(project, e.getDataContext());
        // The selection can be gone by the time the action runs; a warning asking to reload is
        // shown instead of opening the dialog.
        if (viewItem == null) {
            CubaNotificationsManager.showNotification("Unable to find view",
                    "Reload the project", NotificationType.WARNING);
            return;
        }
        ViewPsi viewPsi = ViewPsi.getInstance(viewItem);
        ViewModel viewModel = new ViewModel(viewPsi);

        // The dialog edits the ViewModel. commitView is called only when the dialog is confirmed,
        // and it applies the model to the view's PSI; cancelling skips it.
        if (new ViewEditorDialog(project, viewModel, false, false).showAndGet()) {
            ViewController viewController = ViewController.getInstance(project);
            viewController.commitView(viewPsi, viewModel);
        }
    }
}
