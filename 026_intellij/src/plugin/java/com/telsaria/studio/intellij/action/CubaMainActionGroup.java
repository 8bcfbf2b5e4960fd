/*
 * Shows or hides a menu action group depending on whether the project is a Gradle CUBA project and
 * is not indexing. Each update sets visibility at once, then schedules a second check for when the
 * project is initialized and out of dumb mode. If that check finds no CUBA project, it subscribes
 * once per project base path to project root changes. The first root change repeats the check and
 * ends the subscription. The set of subscribed base paths is shared by all updates of this group
 * instance.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.intellij.CubaDumbService;
import com.intellij.ProjectTopics;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbAwareRunnable;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootEvent;
import com.intellij.openapi.roots.ModuleRootListener;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Disposer;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public class CubaMainActionGroup extends CubaDefaultActionGroup implements DumbAware {

    private static final Logger log = Logger.getInstance(CubaMainActionGroup.class);

    // to avoid duplicate register subscriptions
    private final Set<String> subscribeRegisteredProjects = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * With no project in the event, the presentation keeps whatever state it already had.
     */
    @Override
    public void update(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project != null) {
            updateVisibleAction(e, project);
        }
    }

    final void updateVisibleAction(@NotNull AnActionEvent e, Project project) {
        // This immediate value hides the group while indexing runs. The deferred block below then
        // sets the final state without the dumb-mode condition.
        e.getPresentation().setEnabledAndVisible(!DumbService.isDumb(project) && CubaConstants.isGradleCubaProject(project));
        // 1.4.32's DumbService has no smartInvokeLater: CubaDumbService's stands in for it.
        StartupManager.getInstance(project).runWhenProjectIsInitialized((DumbAwareRunnable) () -> CubaDumbService.smartInvokeLater(project,
                () -> {
                    // The lambda holds on to event e and writes its presentation later, after
                    // update has already returned.
                    Presentation presentation = e.getPresentation();
                    boolean gradleCubaProject = CubaConstants.isGradleCubaProject(project);
                    presentation.setEnabledAndVisible(gradleCubaProject);

                    String basePath = project.getBasePath();
                    // contains is true when a roots listener was registered for this base path at
                    // some point. The entry stays in the set after that listener is disposed.
                    boolean contains = subscribeRegisteredProjects.contains(basePath);
                    if (gradleCubaProject) {
                        if (contains) {
                            log.debug("The fix worked!!!");
                        }
                    } else {
                        log.debug("Action Visible false!!!");
                        // Subscribing only when the base path is absent stops repeated updates
                        // from adding one listener per update.
                        if (!contains) {
                            registerProjectRootsSubscribe(e, project);
                        }
                    }
                })
        );
    }

    private void registerProjectRootsSubscribe(AnActionEvent actionEvent, Project project) {
        log.debug("Register project roots subscribe");
        // The disposable is a child of the project, so the bus connection ends when the project is
        // disposed, if it has not ended earlier.
        Disposable disposable = Disposer.newDisposable("UpdateCubaMainAction");
        Disposer.register(project, disposable);
        project.getMessageBus().connect(disposable).subscribe(ProjectTopics.PROJECT_ROOTS, new ModuleRootListener() {
            @Override
            public void rootsChanged(@NotNull ModuleRootEvent event) {
                updateVisibleAction(actionEvent, project);
                // Disposing right after the first rootsChanged makes the listener fire once.
                // Because the base path stays in the set, a later non-CUBA result does not
                // subscribe again.
                Disposer.dispose(disposable);
            }
        });
        subscribeRegisteredProjects.add(project.getBasePath());
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // Update runs on a background thread, so the immediate checks in update must not need the
        // UI thread.
        return ActionUpdateThread.BGT;
    }
}
