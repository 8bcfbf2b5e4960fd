/*
 * Runs a database task for the project from a menu action and adjusts the action's caption to the
 * project's data stores. Each subclass passes its task to the constructor, and the task receives
 * the project when the action is performed. The action is enabled in the main menu and in action
 * search only while ProjectControl reports the application neither running nor starting. On
 * update, it reads the core property cuba.additionalStores and the core module's Gradle tasks. It
 * then shows the multiple-stores caption if any matching per-store task exists, and the single
 * caption otherwise.
 */
package com.telsaria.studio.intellij.action.cubamenu.runmenu;

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.util.StudioGradleUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import java.util.Set;
import java.util.function.Consumer;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public abstract class DatabaseAction extends CubaProjectAction {
    /**
     * Set once by the constructor and invoked with the event's project on each perform.
     */
    private final Consumer<Project> dbTask;

    public DatabaseAction(String text, Icon icon, Consumer<Project> dbTask) {
        super(text, icon);
        this.dbTask = dbTask;
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        dbTask.accept(project);
    }

    @Override
    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
        return !ProjectControl.getInstance(project).isRunningOrStarting();
    }

    @Override
    protected boolean isEnabledInActionSearch(@NotNull AnActionEvent e, @NotNull Project project) {
        return isEnabledInMainMenu(e, project);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        // The base update runs first, so the caption set below replaces the base one. On every
        // early return, the base presentation is left as it is.
        super.update(e);

        Project project = e.getProject();
        if (project == null)
            return;

        AppPropertiesFacade properties = AppPropertiesFacade.getInstance(project);
        String additionalStores = properties.getProperty(CubaModule.CORE, "cuba.additionalStores");
        // A project without the property keeps whatever caption the base update left.
        if (additionalStores == null)
            return;

        Iterable<String> storeNames = DataStore.NAMES_SPLITTER.split(additionalStores);
        Set<String> allGradleTasks = StudioGradleUtil.getAllGradleTasks(project, CubaModule.CORE);
        // An empty task set leaves the caption unchanged rather than forcing the single caption.
        if (allGradleTasks.isEmpty())
            return;

        // a Gradle task named {prefix}_{store} for any additional store switches to the multiple-stores caption
        boolean multipleDatabases = StreamEx.of(storeNames.iterator()).anyMatch(store -> allGradleTasks.contains(getDbTaskPrefix() + "_" + store.toLowerCase()));
        String caption = multipleDatabases ? getMultipleCaption() : getSingleCaption();
        e.getPresentation().setText(caption);
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        // Update runs on a background thread here, so the property and Gradle task lookups stay
        // off the event dispatch thread.
        return ActionUpdateThread.BGT;
    }

    @NotNull
    protected abstract String getSingleCaption();

    @NotNull
    protected abstract String getMultipleCaption();

    /**
     * Joined with "_" and the lowercased store name to form the Gradle task names checked in
     * update.
     */
    protected abstract String getDbTaskPrefix();
}
