/*
 * Gates the project-ready event on three conditions that may arrive in any order: base sources
 * loaded without error, project properties loaded without error, and the project marked open. Each
 * of onBaseSourcesStatus, onProjectPropertiesStatus and setProjectOpen records its own part and
 * posts ProjectReadyEvent only when the other parts are already in place. onProjectReady then
 * clears startupPending, so no later status event posts it again; it also loads functionalities
 * and finishes loading. The check methods report whether a stage is done and can optionally post a
 * notification.
 */
package com.telsaria.studio.ui.app;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.pm.GradleVersions;
import com.telsaria.studio.backend.pm.ProjectManager;
import com.telsaria.studio.common.ConfigurationStore;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.BaseSourcesStatusEvent;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.events.ProjectPropertiesStatusEvent;
import com.telsaria.studio.common.events.ProjectReadyEvent;
import com.telsaria.studio.common.functionality.FunctionalityRegistry;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;

import javax.annotation.PreDestroy;

/**
 * Tracks the loading state of the opened project and publishes the ready event
 * once base sources and project properties are loaded without errors.
 */
public class ProjectStateHandler {
    /**
     * Stays true until the first ready event is handled, and every post site requires it.
     */
    private volatile boolean startupPending = true;
    private volatile boolean projectOpen;
    private volatile boolean baseSourcesLoaded;
    private volatile boolean baseSourcesError;
    /**
     * Set when project properties finish loading, or when base sources finish in standalone mode.
     */
    private volatile boolean gradleReady;
    private volatile boolean gradlePropertiesError;
    private EventEngine eventBus;
    private Messages messages;
    private ConfigurationStore notifier;
    private final App app;
    private final Project project;
    private final ProjectManager projectManager;
    private FunctionalityRegistry projectFunctions;
    private GradleVersions projectValidator;

    public ProjectStateHandler(EventEngine eventBus, Messages messages, ConfigurationStore notifier, App app, Project project, ProjectManager projectManager, FunctionalityRegistry projectFunctions, GradleVersions projectValidator) {
        this.eventBus = eventBus;
        this.messages = messages;
        this.notifier = notifier;
        this.app = app;
        this.project = project;
        this.projectManager = projectManager;
        this.projectFunctions = projectFunctions;
        this.projectValidator = projectValidator;
        // Registering lets the annotated handlers receive events from this bus, and unsubscribe
        // undoes it at destruction.
        eventBus.register(this);
    }

    @PreDestroy
    public void unsubscribe() {
        this.eventBus.unregister(this);
    }

    /**
     * Returns false only while base sources are still loading. A load that finished with a failure
     * still returns true and posts an info notification if asked.
     */
    public boolean checkBaseSources(boolean showNotification) {
        if (!this.baseSourcesLoaded) {
            if (showNotification) {
                this.eventBus.post(new NotificationEvent(this.messages.getMessage("ProjectState.notReady"), this.messages.getMessage("ProjectState.wait"), NotificationEvent.Type.WARNING));
            }
            return false;
        }
        if (this.baseSourcesError && showNotification) {
            this.eventBus.post(new NotificationEvent(this.messages.getMessage("ProjectState.baseSourcesErr"), this.messages.getMessage("ProjectState.baseSourcesErrExplanation"), NotificationEvent.Type.INFO));
        }
        return true;
    }

    /**
     * Same contract for project properties: false while not ready, and true once finished, even on
     * error.
     */
    public boolean checkProjectProperties(boolean showNotification) {
        if (!this.gradleReady) {
            if (showNotification) {
                this.eventBus.post(new NotificationEvent(this.messages.getMessage("ProjectState.notReady"), this.messages.getMessage("ProjectState.wait"), NotificationEvent.Type.WARNING));
            }
            return false;
        }
        if (this.gradlePropertiesError && showNotification) {
            this.eventBus.post(new NotificationEvent(this.messages.getMessage("ProjectState.gradleProjectPropertiesErr"), this.messages.getMessage("ProjectState.gradleProjectPropertiesErrExplanation"), NotificationEvent.Type.INFO));
        }
        return true;
    }

    @Subscribe
    public void onBaseSourcesStatus(BaseSourcesStatusEvent event) {
        if (!event.isInProgress()) {
            this.baseSourcesLoaded = true;
            this.baseSourcesError = !event.isSuccess();
            if (this.app.isStandalone()) {
                // In standalone mode, base sources completing also marks properties ready, so the
                // ready event does not wait for a properties status.
                this.gradleReady = true;
            }
            if (this.startupPending && event.isSuccess() && this.gradleReady && !this.gradlePropertiesError && this.projectOpen) {
                this.eventBus.post(new ProjectReadyEvent());
            }
        }
    }

    @Subscribe
    public void onProjectPropertiesStatus(ProjectPropertiesStatusEvent event) {
        // Only finished events whose property list includes "properties" count. A finished event
        // that lists only other names changes nothing.
        if (!event.isInProgress() && Arrays.asList(event.getProperties()).contains("properties")) {
            this.gradleReady = true;
            this.gradlePropertiesError = !event.isSuccess();
            if (this.startupPending && event.isSuccess() && this.baseSourcesLoaded && !this.baseSourcesError && this.projectOpen) {
                this.eventBus.post(new ProjectReadyEvent());
            }
        }
    }

    @Subscribe
    public void onProjectReady(ProjectReadyEvent event) {
        this.notifier.notify(this.messages.getMessage("ProjectState.ready"));
        this.startupPending = false;
        // Functionalities are loaded before finishLoad marks the project as no longer new.
        applyFunctionalities();
        finishLoad();
    }

    private void finishLoad() {
        // Refreshes the project manager only outside standalone mode and only when the project
        // passes GradleVersions validation. The new flag is cleared in every case.
        if (!this.app.isStandalone() && this.projectValidator.isValid(this.project)) {
            this.projectManager.refresh();
        }
        this.project.setNew(false);
    }

    private void applyFunctionalities() {
        this.projectFunctions.load(this.project);
        // The functionality window opens only when at least one functionality was loaded.
        if (this.projectFunctions.getFunctionalities().size() > 0) {
            this.app.openWindow(new StudioFunctionalityWindow(this.app, true));
        }
    }

    public void setProjectOpen(boolean value) {
        this.projectOpen = value;
        // Example: sources and properties both finished successfully before the project opened, so
        // this call is the one that posts the ready event.
        if (this.projectOpen && this.startupPending && this.gradleReady && !this.gradlePropertiesError && this.baseSourcesLoaded && !this.baseSourcesError) {
            this.eventBus.post(new ProjectReadyEvent());
        }
    }
}
