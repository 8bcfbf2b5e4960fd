/*
 * Base class for project actions, giving a fixed update pipeline and a guarded actionPerformed.
 * update hides the action for unusable projects and then consults optional hooks. It picks an
 * enabled state for the UI place the event comes from and applies it. During a sync it finally
 * forces the action disabled. actionPerformed commits open Vaadin editors and checks the project
 * SDK. For ProjectSyncRequired actions it also waits for sync, then hands off to the subclass's
 * doActionPerformed. Subclasses change behaviour by overriding the hooks and the per-place
 * isEnabledIn methods, which all return true by default.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.backend.VaadinFileEditor;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.intellij.action.cubamenu.runmenu.StartAction;
import com.telsaria.studio.intellij.project.resolve.CubaProjectSyncManager;
import com.intellij.ide.JavaUiBundle;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ui.configuration.ProjectSettingsService;

import java.util.function.Consumer;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CubaProjectAction extends AnAction {

    @Deprecated
    public static final String TOOLWINDOW_POPUP_PLACE = "ToolwindowPopup";

    public CubaProjectAction() {
    }

    public CubaProjectAction(@Nullable String text) {
        super(text);
    }

    public CubaProjectAction(@Nullable Icon icon) {
        super(icon);
    }

    /**
     * The description is passed as null, so only text and icon are set.
     */
    public CubaProjectAction(@Nullable String text, @Nullable Icon icon) {
        super(text, null, icon);
    }

    public CubaProjectAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
        super(text, description, icon);
    }

    public CubaProjectAction(@Nullable String text, @Nullable String description) {
        this(text, description, null);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        Project project = e.getProject();

        // The short-circuit order means the hooks only ever see a non-null, undisposed project
        // whose CUBA model has been parsed.
        if (project == null || project.isDisposed() || !StudioProject.isCubaProjectParsed(project) || shouldHideEverywhere(e, project)) {
            e.getPresentation().setEnabledAndVisible(false);
            return;
        }

        // By default, the actions will be visible
        e.getPresentation().setVisible(true);

        if (shouldDisableEverywhere(e, project)) {
            e.getPresentation().setEnabled(false);
            return;
        }

        // A true result skips both the per-place state and the sync check, so the subclass must
        // set enabled and visible itself.
        if (customUpdate(e, project)) {
            return;
        }

        ActionPlace actionPlace = CubaActionUtil.getActionPlace(e);

        boolean state = getActionState(e, project, actionPlace);
        // For example, if isEnabledInMainMenu returns false in MAIN_MENU, the item stays visible
        // but greyed. If isEnabledInProjectTree returns false in PROJECT_TREE, the item is hidden.
        getStateApplier(e, actionPlace).accept(state);

        // This check comes last so that a sync in progress overrides whatever the applier set,
        // while visibility is kept.
        if (StudioProject.getInstance(project).isSyncInProgress()) {
            e.getPresentation().setEnabled(false);
        }
    }

    // Method must not apply any operation to presentation
    protected boolean shouldHideEverywhere(@NotNull AnActionEvent e, @NotNull Project project){
        return false;
    }

    // Method must not apply any operation to presentation
    protected boolean shouldDisableEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    // Return true if additional checks are not required
    // Method must apply operations on action presentation
    protected boolean customUpdate(@NotNull AnActionEvent e, @NotNull Project project){
        return false;
    }

    protected final boolean getActionState(@NotNull AnActionEvent e, @NotNull Project project, @NotNull ActionPlace actionPlace) {
        // Pairs of places share one hook: PROJECT_TREE with WEIGHING_POPUP, CUBA_TREE with
        // CUBA_WEIGHING_POPUP, and the two editor popups. Any place not listed counts as enabled.
        switch (actionPlace) {
            case ACTION_SEARCH:
                return isEnabledInActionSearch(e, project);
            case MAIN_MENU:
                return isEnabledInMainMenu(e, project);
            case PROJECT_TREE:
            case WEIGHING_POPUP:
                return isEnabledInProjectTree(e, project);
            case CUBA_TREE:
            case CUBA_WEIGHING_POPUP:
                return isEnabledInCubaTree(e, project);
            case EDITOR_POPUP:
            case EDITOR_TAB_POPUP:
                return isEnabledInEditor(e, project);
            case CUBA_VIEW_CONFIG_EDITOR:
                return isEnabledInViewConfigEditor(e, project);
            default:
                return true;
        }
    }

    // Returns operation (applier) which must be invoked with returned action state
    protected Consumer<Boolean> getStateApplier(@NotNull AnActionEvent e, @NotNull ActionPlace actionPlace) {
        // In the main menu a false state only disables the item, keeping menu entries in place.
        // Everywhere else a false state hides it completely.
        return actionPlace == ActionPlace.MAIN_MENU ? e.getPresentation()::setEnabled : e.getPresentation()::setEnabledAndVisible;
    }

    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project){
        return true;
    }

    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project){
        return true;
    }

    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project){
        return true;
    }

    protected boolean isEnabledInEditor(@NotNull AnActionEvent e, @NotNull Project project){
        return true;
    }

    protected boolean isEnabledInActionSearch(@NotNull AnActionEvent e, @NotNull Project project){
        return true;
    }

    protected boolean isEnabledInViewConfigEditor(@NotNull AnActionEvent e, @NotNull Project project){
        return true;
    }

    @Override
    public final void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            return;
        }

        // VaadinFileEditor.commitAll runs before any check, even when the SDK check fails and
        // nothing else runs.
        VaadinFileEditor.commitAll(project);

        // StartAction is let through even when the SDK check fails.
        if (StudioUtils.checkSdk(project) || this instanceof StartAction) {

            // ProjectSyncRequired acts as a marker interface. Such actions run only through the
            // sync manager's callback, not directly.
            if (this instanceof ProjectSyncRequired) {
                CubaProjectSyncManager.getInstance(project)
                        .checkSyncedAndRun(() -> doActionPerformed(e, project));
            } else {
                doActionPerformed(e, project);
            }
        } else {
            // Shows an error notification whose action opens the SDK chooser.
            CubaNotificationsManager.showNotification(
                    JavaUiBundle.message("project.sdk.not.defined"),
                    null, null, NotificationType.ERROR,
                    project, null, true, new NotificationAction(AppResourceBundle.message("CubaProjectAction.jdk.select.title")) {
                        @Override
                        public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                            // The balloon is hidden only when the user actually picks an SDK.
                            // Cancelling leaves it on screen.
                            if (ProjectSettingsService.getInstance(project).chooseAndSetSdk() != null) {
                                notification.hideBalloon();
                            }
                        }
                    });
        }
    }

    /**
     * Called only after the SDK gate passes, or for StartAction. For ProjectSyncRequired actions
     * it is called from the sync manager's callback.
     */
    protected abstract void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project);

    /**
     * Returns false and shows a warning naming the action's text when the project has no base
     * projects group. Callers are expected to stop in that case.
     */
    protected boolean checkCubaProjectParsed(@NotNull AnActionEvent e, @NotNull Project project) {
        StudioProject studioProject = StudioProject.getInstance(project);
        if (studioProject.getBaseProjectsGroup() == null) {
            CubaNotificationsManager.showNotification(MainResourceBundle.message("cuba.parsed.mode.not.supported", e.getPresentation().getText()),
                    NotificationType.WARNING, project);
            return false;
        }

        return true;
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }
}
