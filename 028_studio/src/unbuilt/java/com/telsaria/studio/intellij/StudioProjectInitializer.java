/*
 * Builds the studio project model by calling its getters for entities, screens, views, menus, REST
 * services and services, plus entities and screens of each base project. calcModelSynchronously
 * does this under a read action behind a progress dialog. Each published project-data import
 * instead schedules it through an alarm. That runs a non-blocking read action in smart mode on the
 * application executor and, on error, schedules a retry five seconds later.
 */
package com.telsaria.studio.intellij;

import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Alarm;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.messages.MessageBusConnection;

public class StudioProjectInitializer implements ProjectComponent {
    private static final Logger logger = Logger.getInstance(StudioProjectInitializer.class);

    private static final int NO_DELAY = 0;
    /**
     * Retry delay in milliseconds after a failed background build.
     */
    private static final int FAIL_DELAY = 5000;

    private Project project;
    private StudioProject studioProject;

    private Alarm alarm;

    public StudioProjectInitializer(Project project, StudioProject studioProject) {
        this.project = project;
        this.studioProject = studioProject;
        // The alarm is parented to the project, so it is disposed with it; schedule checks for
        // that before adding requests.
        alarm = new Alarm(project);

        MessageBusConnection connection = project.getMessageBus().connect();
        connection.subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC,
                (ProjectDataImportedListener) () -> schedule(NO_DELAY));
    }

    public static StudioProjectInitializer getInstance(Project project) {
        return project.getComponent(StudioProjectInitializer.class);
    }

    public void calcModelSynchronously() {
        // Blocks the caller behind a progress dialog that cannot be cancelled (the false
        // argument); exceptions are logged, not rethrown.
        ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
            try {
                ReadAction.run(this::calcModel);
            } catch (Exception e) {
                logger.warn(e);
            }
        }, AppResourceBundle.message("CubaModelBuilding", new Object[0]), false, project);
    }

    /**
     * Return values are discarded; the getters are called only for their effects.
     */
    private void calcModel() {
        studioProject.getEntities();
        studioProject.getScreens();
        studioProject.getViews(GlobalSearchScope.allScope(project));
        studioProject.getMenus();
        studioProject.getRestServices();
        studioProject.getServices();
        studioProject.allBaseProjects().forEach(project -> {
            project.getAllEntities();
            project.getScreens();
        });
    }

    private void queueCalcModel() {
        // A retry can fire after the project has closed, so disposed projects are skipped.
        if (project.isDisposed()) return;
        // Non-blocking read actions wait until indexing ends (smart mode) and run on a pool
        // thread, off the dispatch thread.
        ReadAction.nonBlocking(this::calcModel)
                .inSmartMode(project)
                .submit(AppExecutorUtil.getAppExecutorService())
                .onError(e -> {
                    // A failure is logged and retried after FAIL_DELAY, e.g. a failure at 0 ms
                    // reruns near 5000 ms if no other request is pending by then.
                    logger.warn(e);
                    schedule(FAIL_DELAY);
                });
    }

    // only one pending request at a time
    private void schedule(long delay) {
        // Two imports published back to back yield one build: the second call finds the first
        // request still queued and is dropped.
        if (alarm.isEmpty() && !alarm.isDisposed()) {
            alarm.addRequest(this::queueCalcModel, delay);
        }
    }
}
