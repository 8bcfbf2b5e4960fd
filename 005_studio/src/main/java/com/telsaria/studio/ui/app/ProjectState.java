/*
 * Tracks whether the opened project is ready, which needs three things: base sources loaded
 * without error, the Gradle properties task finished without error, and the project view shown.
 * The two event handlers and setProjectViewOpened each set their own flag and check the others,
 * and claimFirstEnter lets only one of them post the ProjectReadyEvent. onProjectReady then logs
 * readiness, shows new functionality if there is any and creates the Gradle wrapper when needed.
 * The check methods let other code ask whether a load has finished, optionally with a
 * notification.
 */
package com.telsaria.studio.ui.app;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.pm.GradleWorker;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.BaseSourcesLoadingEvent;
import com.telsaria.studio.common.events.GradleTaskEvent;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.events.ProjectReadyEvent;
import com.telsaria.studio.common.functionality.StudioFunctionalityManager;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;

import javax.annotation.PreDestroy;

public class ProjectState {
    /**
     * The flags are volatile so that a value set by one event handler is seen by handlers running
     * on other threads.
     */
    private volatile boolean firstEnter = true;

    private volatile boolean projectViewOpened;

    private volatile boolean baseSourcesLoaded;
    private volatile boolean baseSourcesLoadError;

    private volatile boolean gradleProjectPropertiesLoaded;
    private volatile boolean gradleProjectPropertiesLoadError;

    private EventEngine eventEngine;
    private Messages msg;
    private Console console;
    private final App app;
    private final Project project;
    private final ProjectControl projectControl;
    private StudioFunctionalityManager functionalityManager;
    private GradleWorker gradleWorker;

    public ProjectState(EventEngine eventEngine, Messages msg, Console console, App app, Project project,
                        ProjectControl projectControl, StudioFunctionalityManager functionalityManager, GradleWorker gradleWorker) {
        this.eventEngine = eventEngine;
        this.msg = msg;
        this.console = console;
        this.app = app;
        this.project = project;
        this.projectControl = projectControl;
        this.functionalityManager = functionalityManager;
        this.gradleWorker = gradleWorker;
        // The app-wide manager takes this project's states now, not only once the project is
        // ready, so that the settings page saves them to this project.
        functionalityManager.init(project);
        eventEngine.register(this);
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    /**
     * Returns false only while loading is under way; a finished load with an error still returns
     * true, with an INFO notice instead of the WARNING.
     */
    public boolean checkEntitiesLoaded(boolean notify) {
        if (!baseSourcesLoaded) {
            if (notify) {
                eventEngine.post(new NotificationEvent(msg.get("ProjectState.notReady"),
                        msg.get("ProjectState.wait"), NotificationEvent.Type.WARNING));
            }
            return false;
        } else if (baseSourcesLoadError) {
            if (notify) {
                eventEngine.post(new NotificationEvent(msg.get("ProjectState.baseSourcesErr"),
                        msg.get("ProjectState.baseSourcesErrExplanation"), NotificationEvent.Type.INFO));
            }
        }
        return true;
    }

    /**
     * Same rules as checkEntitiesLoaded, applied to the Gradle properties task.
     */
    public boolean checkGradleProjectPropertiesLoaded(boolean notify) {
        if (!gradleProjectPropertiesLoaded) {
            if (notify) {
                eventEngine.post(new NotificationEvent(msg.get("ProjectState.notReady"),
                        msg.get("ProjectState.wait"), NotificationEvent.Type.WARNING));
            }
            return false;
        } else if (gradleProjectPropertiesLoadError) {
            if (notify) {
                eventEngine.post(new NotificationEvent(msg.get("ProjectState.gradleProjectPropertiesErr"),
                        msg.get("ProjectState.gradleProjectPropertiesErrExplanation"), NotificationEvent.Type.INFO));
            }
        }
        return true;
    }

    @Subscribe
    public void onBaseSourcesLoading(BaseSourcesLoadingEvent event) {
        // Start events are ignored; only the end of loading sets the flags.
        if (!event.isStart()) {
            baseSourcesLoaded = true;
            baseSourcesLoadError = !event.isSuccess();

            // In read-only mode the properties are marked as loaded here, so readiness need not
            // wait for the properties task.
            if (app.isReadOnlyMode()) {
                gradleProjectPropertiesLoaded = true;
            }

            // Each handler checks the other two conditions, so readiness is posted only when all
            // three hold. It fires only while firstEnter is still true, and claimFirstEnter clears
            // firstEnter atomically.
            if (event.isSuccess()
                    && gradleProjectPropertiesLoaded
                    && !gradleProjectPropertiesLoadError
                    && projectViewOpened
                    && claimFirstEnter()) {
                eventEngine.post(new ProjectReadyEvent());
            }
        }
    }

    @Subscribe
    public void onGradleTask(GradleTaskEvent event) {
        // Only a finished run whose task list includes "properties" counts; other Gradle tasks
        // leave the flags alone.
        if (!event.isStart() && Arrays.asList(event.getTask()).contains("properties")) {
            gradleProjectPropertiesLoaded = true;
            gradleProjectPropertiesLoadError = !event.isSuccess();

            if (event.isSuccess()
                    && baseSourcesLoaded
                    && !baseSourcesLoadError
                    && projectViewOpened
                    && claimFirstEnter()) {
                eventEngine.post(new ProjectReadyEvent());
            }
        }
    }

    @Subscribe
    public void onProjectReady(ProjectReadyEvent event) {
        console.println(msg.get("ProjectState.ready"));
        // Cleared here too, so a ProjectReadyEvent posted from elsewhere also stops the three
        // checks from posting another one.
        firstEnter = false;
        checkNewFunctionality();
        updateGradleWrapper();
    }

    /**
     * The wrapper is created only outside read-only mode, but the project stops being marked new
     * in every case.
     */
    private void updateGradleWrapper() {
        if (!app.isReadOnlyMode()) {
            if (gradleWorker.isNeedToRunGradleWrapper(project)) {
                projectControl.createGradleWrapper();
            }
        }

        project.setNew(false);
    }

    private void checkNewFunctionality() {
        // Reinitialised now that the project is ready; any new functionality opens the window.
        functionalityManager.init(project);
        if (functionalityManager.getNewFunctionality().size() > 0) {
            app.showWindow(new StudioFunctionalityWindow(app, true));
        }
    }

    /**
     * Test-and-clear under the object lock: if two handlers find all conditions met at once, only
     * the first one gets true.
     */
    private synchronized boolean claimFirstEnter() {
        if (!firstEnter) {
            return false;
        }
        firstEnter = false;
        return true;
    }

    /**
     * Closing the view only clears the flag; opening it posts readiness if both loads have already
     * finished without errors.
     */
    public void setProjectViewOpened(boolean opened) {
        projectViewOpened = opened;

        if (projectViewOpened
                && gradleProjectPropertiesLoaded
                && !gradleProjectPropertiesLoadError
                && baseSourcesLoaded
                && !baseSourcesLoadError
                && claimFirstEnter()) {
            eventEngine.post(new ProjectReadyEvent());
        }
    }
}
