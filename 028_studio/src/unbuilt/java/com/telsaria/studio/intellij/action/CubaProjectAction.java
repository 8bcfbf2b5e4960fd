/*
 * Base class for project actions. update decides, for each event, whether the action is visible
 * and enabled. actionPerformed calls VaadinFileEditor.commitAll and checks the SDK before running
 * the subclass's doActionPerformed. Subclasses steer update through hooks: shouldHideEverywhere,
 * shouldDisableEverywhere, customUpdate, and the per-place isEnabledIn methods picked by
 * getActionState. getStateApplier decides whether a false state only disables the action or also
 * hides it.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.backend.VaadinFileEditor;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.intellij.action.cubamenu.runmenu.StartAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectBundle;

import java.util.function.Consumer;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CubaProjectAction extends AnAction {

    public CubaProjectAction() {
    }

    public CubaProjectAction(@Nullable @Nls(capitalization = Nls.Capitalization.Title) String text) {
        super(text);
    }

    public CubaProjectAction(@Nullable Icon icon) {
        super(icon);
    }

    public CubaProjectAction(@Nullable @Nls(capitalization = Nls.Capitalization.Title) String text, @Nullable Icon icon) {
        super(text, null, icon);
    }

    public CubaProjectAction(@Nullable @Nls(capitalization = Nls.Capitalization.Title) String text, @Nullable String description, @Nullable Icon icon) {
        super(text, description, icon);
    }

    public CubaProjectAction(@Nullable @Nls(capitalization = Nls.Capitalization.Title) String text, @Nullable String description) {
        this(text, description, null);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        // The action is hidden when there is no live project, when its model is not yet parsed, or
        // when a subclass asks to hide it. The null and disposed checks come first, so
        // isCubaProjectParsed and the hook never see such a project.
        if (project == null || project.isDisposed() || !StudioProject.isCubaProjectParsed(project) || shouldHideEverywhere(e, project)) {
            e.getPresentation().setEnabledAndVisible(false);
            return;
        }
        // The action is visible from here on; later steps decide whether it is enabled, except the
        // per-place applier, which can hide it again.
        e.getPresentation().setVisible(true);
        if (shouldDisableEverywhere(e, project)) {
            e.getPresentation().setEnabled(false);
            return;
        }
        // When customUpdate returns true, the subclass takes over the rest of the update, and both
        // the place-based logic and the sync check are skipped.
        if (!customUpdate(e, project)) {
            ActionPlace actionPlace = CubaActionUtil.getActionPlace(e);
            getStateApplier(e, actionPlace).accept(getActionState(e, project, actionPlace));
            // This runs after the applier, so a sync in progress overrides any enabled state the
            // applier set, while visibility stays as the applier left it.
            if (StudioProject.getInstance(project).isSyncInProgress()) {
                e.getPresentation().setEnabled(false);
            }
        }
    }

    protected boolean shouldHideEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    protected boolean shouldDisableEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    protected boolean customUpdate(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    /**
     * Maps each place to one hook; for example, PROJECT_TREE and WEIGHING_POPUP both use
     * isEnabledInProjectTree. Places not listed fall to the default and count as enabled. The
     * method is final, so subclasses change the hooks, not the mapping.
     */
    protected final boolean getActionState(@NotNull AnActionEvent e, @NotNull Project project, @NotNull ActionPlace actionPlace) {
        switch (actionPlace) {
            case MAIN_MENU:
                return isEnabledInMainMenu(e, project);
            case CUBA_TREE:
            case CUBA_WEIGHING_POPUP:
                return isEnabledInCubaTree(e, project);
            case PROJECT_TREE:
            case WEIGHING_POPUP:
                return isEnabledInProjectTree(e, project);
            case EDITOR_POPUP:
            case EDITOR_TAB_POPUP:
                return isEnabledInEditor(e, project);
            case ACTION_SEARCH:
                return isEnabledInActionSearch(e, project);
            case CUBA_VIEW_CONFIG_EDITOR:
                return isEnabledInViewConfigEditor(e, project);
            default:
                return true;
        }
    }

    protected Consumer<Boolean> getStateApplier(@NotNull AnActionEvent e, @NotNull ActionPlace actionPlace) {
        // In the main menu a false state only disables the action. Everywhere else, false also
        // hides it, so a project tree popup drops the entry entirely.
        return actionPlace == ActionPlace.MAIN_MENU ? e.getPresentation()::setEnabled : e.getPresentation()::setEnabledAndVisible;
    }

    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
        return true;
    }

    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return true;
    }

    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return true;
    }

    protected boolean isEnabledInEditor(@NotNull AnActionEvent e, @NotNull Project project) {
        return true;
    }

    protected boolean isEnabledInActionSearch(@NotNull AnActionEvent e, @NotNull Project project) {
        return true;
    }

    protected boolean isEnabledInViewConfigEditor(@NotNull AnActionEvent e, @NotNull Project project) {
        return true;
    }

    @Override
    public final void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            return;
        }
        // This runs before the SDK check, so commitAll is called even when the action then stops
        // with an error notification.
        VaadinFileEditor.commitAll(project);
        // StartAction is exempt and runs even when checkAndSuggestToChooseSdk returns false. Every
        // other subclass gets an error notification instead, and doActionPerformed is not called.
        if (!StudioUtils.checkAndSuggestToChooseSdk(project) && !(this instanceof StartAction)) {
            CubaNotificationsManager.showNotification(ProjectBundle.message("project.sdk.not.defined"), null, NotificationType.ERROR, project);
        } else {
            doActionPerformed(e, project);
        }
    }

    /**
     * Called only with a non-null project, after the SDK check has passed, or for StartAction.
     */
    protected abstract void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project);
}
