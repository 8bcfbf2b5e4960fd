/*
 * Opens an existing view in ViewEditorDialog and, if the dialog is confirmed, commits the edits
 * through ViewController. The update step sets visibility and enablement itself, keeping the
 * action visible in the view config editor even while it is unavailable.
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
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class EditViewAction extends CubaProjectAction {

    @Override
    protected boolean customUpdate(@NotNull AnActionEvent e, @NotNull Project project) {
        Presentation presentation = e.getPresentation();
        ActionPlace actionPlace = CubaActionUtil.getActionPlace(e);
        boolean isViewConfigEditor = actionPlace == ActionPlace.CUBA_VIEW_CONFIG_EDITOR;
        boolean isRefreshing = StudioProject.getInstance(project).isSyncInProgress();
        // Available only while no project sync is running, a view is selected, and
        // AppStudioUtils.b() returns true.
        boolean available = !isRefreshing
                && CubaActionUtil.getSelectedView(project, e.getDataContext()) != null
                && AppStudioUtils.b();
        // In the config editor an unavailable action is shown greyed out; in other places it is
        // hidden.
        presentation.setVisible(available || isViewConfigEditor);
        presentation.setEnabled(available);
        return true;
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        ViewItem selectedView = CubaActionUtil.getSelectedView(project, e.getDataContext());
        // The selection is looked up again at run time, and a missing view gives a warning instead
        // of opening the dialog.
        if(selectedView == null) {
            CubaNotificationsManager.showNotification("Unable to find view", "Reload the project", NotificationType.WARNING);
            return;
        }
        ViewPsi viewPsi = ViewPsi.getInstance(selectedView);
        // Only the model is handed to the dialog; changes reach the view through commitView, which
        // is skipped if the dialog is cancelled.
        ViewModel vm = new ViewModel(viewPsi);
        if (new ViewEditorDialog(project, vm, false, false).showAndGet()) {
            ViewController viewController = ViewController.getInstance(project);
            viewController.commitView(viewPsi, vm);
        }
    }
}
