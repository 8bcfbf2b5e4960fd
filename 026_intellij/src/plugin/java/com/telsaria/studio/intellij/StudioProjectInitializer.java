/*
 * Keeps the studio project model computed in the background. Each project-data-imported message
 * requests an immediate pass. An Alarm debounces these requests, and each pass runs on a pooled
 * thread in a read action once indexing is done. A pass calls the project's model getters and the
 * entity and screen getters of every base project, and discards what they return. A failed pass is
 * retried after five seconds. calcModelSynchronously runs the same pass in the caller's thread
 * behind a modal progress dialog.
 */
package com.telsaria.studio.intellij;

import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Alarm;
import com.intellij.util.concurrency.AppExecutorUtil;

public class StudioProjectInitializer implements ProjectComponent {
    private static final Logger logger = Logger.getInstance(StudioProjectInitializer.class);

    private static final int NO_DELAY = 0;
    /**
     * Retry delay in milliseconds, as Alarm.addRequest expects, used after a background pass
     * throws.
     */
    private static final int FAIL_DELAY = 5000;

    private Project project;
    private StudioProject studioProject;
    /**
     * Created with the project as parent, so it is disposed with it; schedule uses it to keep at
     * most one pass pending.
     */
    private Alarm alarm;

    public StudioProjectInitializer(Project project) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.alarm = new Alarm(project);

        // Every import notification asks for a pass with no delay; schedule drops it while one is
        // already queued.
        project.getMessageBus()
                .connect()
                .subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC,
                                (ProjectDataImportedListener) () -> schedule(NO_DELAY));
    }

    public static StudioProjectInitializer getInstance(Project project) {
        return project.getComponent(StudioProjectInitializer.class);
    }

    public void calcModelSynchronously() {
        // The false argument makes the progress dialog non-cancellable; an exception is logged and
        // not rethrown, so callers cannot tell a failed pass from a good one.
        ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
            try {
                ApplicationManager.getApplication().runReadAction(this::calcModel);
            } catch (Exception e) {
                logger.warn(e);
            }
        }, AppResourceBundle.message("CubaModelBuilding"), false, project);
    }

    /**
     * Only the calls matter here: project-level getters run first, then entities and screens of
     * each base project.
     */
    private void calcModel() {
        studioProject.getProjectEntities();
        studioProject.getScreens();
        studioProject.getViews(GlobalSearchScope.allScope(project));
        studioProject.getMenus();
        studioProject.getRestServices();
        studioProject.getServices();

        studioProject.allBaseProjects()
                .forEach(baseProject -> {
                    baseProject.getAllEntities();
                    baseProject.getScreens();
                });
    }

    private void queueCalcModel() {
        // The alarm can fire after the project is closed, so a disposed project skips the pass.
        if (project.isDisposed())
            return;

        // Runs off the UI thread under a read action, and only once indexing has finished
        // (1.4.32 has no NonBlockingReadAction.inSmartMode: DumbService waits for smart mode).
        AppExecutorUtil.getAppExecutorService().execute(() -> {
            try {
                DumbService.getInstance(project).runReadActionInSmartMode(this::calcModel);
            } catch (Exception e) {
                logger.warn(e);

                // Retries through schedule, so the pending-request check still applies to the
                // retry.
                schedule(FAIL_DELAY);
            }
        });
    }

    private void schedule(long delay) {
        // For example, two imports in quick succession: the first adds a request, and the second
        // sees a non-empty alarm and is ignored.
        if (alarm.isEmpty() && !alarm.isDisposed()) // prevent same request to be scheduled
            alarm.addRequest(this::queueCalcModel, delay);
    }
}
