/*
 * Records, from event bus events, whether the project's base load and its properties load have
 * finished and whether each one failed. The check methods tell callers whether a part is ready and
 * can post a warning or error notification. The event handlers update the flags and show a
 * one-time ready message once both loads have finished without error, triggered by whichever event
 * arrives last.
 */
package com.telsaria.studio.ui.app;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.events.ErrorNotification;
import com.telsaria.studio.common.events.NotificationType;
import com.telsaria.studio.common.events.ProjectStateEvent;
import com.telsaria.studio.common.events.PropertiesEvent;

import java.util.Arrays;

public class ProjectStateTracker {
    /**
     * Cleared once the ready message is shown, so the message appears at most once. The flags are
     * volatile so that values written by the event handlers are seen by other threads.
     */
    private volatile boolean readyNotSent = true;


    private volatile boolean basePresent;
    private volatile boolean baseSourcesError;

    private volatile boolean propertiesLoaded;
    private volatile boolean propertiesError;

    private EventBus eventBus;
    private Messages messages;
    private Notifier notifier;
    private final App app;

    public ProjectStateTracker(EventBus eventBus, Messages messages, Notifier notifier, App app) {
        this.eventBus = eventBus;
        this.messages = messages;
        this.notifier = notifier;
        this.app = app;
        eventBus.register(this);
    }

    /**
     * Returns true as soon as a finished base event has arrived, even if that load failed; a
     * failure only adds an error notification when displayNotification is set. An unfinished load
     * gives a warning and false.
     */
    public boolean checkProjectReady(boolean displayNotification) {
        if (basePresent) {
            if (baseSourcesError && displayNotification) {
                eventBus.post(new ErrorNotification(messages.getMessage("ProjectState.baseSourcesErr"), messages.getMessage("ProjectState.baseSourcesErrExplanation"),
                        NotificationType.ERROR));
            }
            return true;
        } else {
            if (displayNotification) {
                eventBus.post(new ErrorNotification(messages.getMessage("ProjectState.notReady"), messages.getMessage("ProjectState.wait"),
                        NotificationType.WARNING));
            }
            return false;
        }
    }

    /**
     * Same pattern as checkProjectReady, applied to the properties load.
     */
    public boolean checkPropertiesReady(boolean displayNotification) {
        if (propertiesLoaded) {
            if (propertiesError && displayNotification) {
                eventBus.post(new ErrorNotification(messages.getMessage("ProjectState.gradleProjectPropertiesErr"), messages.getMessage("ProjectState.gradleProjectPropertiesErrExplanation"),
                        NotificationType.ERROR));
            }
            return true;
        } else {
            if (displayNotification) {
                eventBus.post(new ErrorNotification(messages.getMessage("ProjectState.notReady"), messages.getMessage("ProjectState.wait"),
                        NotificationType.WARNING));
            }
            return false;
        }
    }

    @Subscribe
    public void onProjectStateEvent(ProjectStateEvent event) {
        if (!event.isInProgress()) {
            basePresent = true;
            baseSourcesError = !event.isSuccessful();
            // In debug mode the properties count as loaded here, so readiness does not wait for a
            // properties event.
            if (app.isDebugMode()) {
                propertiesLoaded = true;
            }
            if (readyNotSent && event.isSuccessful() && propertiesLoaded && !propertiesError) {
                notifier.show(messages.getMessage("ProjectState.ready"));
                readyNotSent = false;
            }
        }
    }

    @Subscribe
    public void onPropertiesEvent(PropertiesEvent event) {
        if (!event.isInProgress()) {
            // Only finished events whose task list includes "properties" count; events for other
            // tasks are ignored.
            if (Arrays.asList(event.getTasks()).contains("properties")) {
                propertiesLoaded = true;
                propertiesError = !event.isSuccessful();

                if (readyNotSent && event.isSuccessful() && basePresent && !baseSourcesError) {
                    notifier.show(messages.getMessage("ProjectState.ready"));
                    readyNotSent = false;
                }
            }
        }
    }
}
