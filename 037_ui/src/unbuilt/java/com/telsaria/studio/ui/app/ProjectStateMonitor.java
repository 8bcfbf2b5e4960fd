/*
 * Tracks whether project sources and the "properties" task have finished loading, using two
 * event-bus handlers, and answers readiness checks from callers. Each finished load sets a loaded
 * flag and a failed flag. The first time both loads are recorded without failure, one "ready"
 * message goes to the log target, and pendingReady stops it from repeating. The check methods only
 * read these flags, and when asked they post warning or error notifications back onto the same
 * event engine.
 */
package com.telsaria.studio.ui.app;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.LogTarget;
import com.telsaria.studio.common.events.ErrorNotification;
import com.telsaria.studio.common.events.NotificationType;
import com.telsaria.studio.common.events.ProjectLoadEvent;
import com.telsaria.studio.common.events.TaskEvent;

import java.util.Arrays;

import javax.annotation.PreDestroy;

public class ProjectStateMonitor {
    /**
     * Starts true and is cleared right after the ready message is logged, so that message appears
     * at most once for each monitor.
     */
    private volatile boolean pendingReady = true;
    /**
     * These flags are volatile because the handlers below write them while the check methods may
     * read them on other threads. A failed flag only matters once its matching loaded flag is
     * true.
     */
    private volatile boolean sourcesLoaded;
    private volatile boolean sourcesFailed;
    private volatile boolean propertiesLoaded;
    private volatile boolean propertiesFailed;
    private EventEngine eventEngine;
    private Messages messages;
    private LogTarget notifier;
    private final App app;

    public ProjectStateMonitor(EventEngine eventEngine, Messages messages, LogTarget notifier, App app) {
        this.eventEngine = eventEngine;
        this.messages = messages;
        this.notifier = notifier;
        this.app = app;
        // Registering in the constructor makes both @Subscribe handlers active from construction
        // until unregister runs when the bean is destroyed.
        eventEngine.register(this);
    }

    @PreDestroy
    public void unregister() {
        eventEngine.unregister(this);
    }

    /**
     * Returns false only while sources have not finished loading. A load that finished but failed
     * still returns true; the failure shows up only as an ERROR notification, and only when notify
     * is set.
     */
    public boolean checkSourcesReady(boolean notify) {
        if (!sourcesLoaded) {
            if (notify) {
                eventEngine.post(new ErrorNotification(
                        messages.getMessage("ProjectState.notReady"),
                        messages.getMessage("ProjectState.wait"),
                        NotificationType.WARNING
                ));
            }
            return false;
        }
        if (sourcesFailed && notify) {
            eventEngine.post(new ErrorNotification(
                    messages.getMessage("ProjectState.baseSourcesErr"),
                    messages.getMessage("ProjectState.baseSourcesErrExplanation"),
                    NotificationType.ERROR
            ));
        }
        return true;
    }

    /**
     * Same logic as checkSourcesReady, applied to the properties flags and their own error
     * messages.
     */
    public boolean checkPropertiesReady(boolean notify) {
        if (!propertiesLoaded) {
            if (notify) {
                eventEngine.post(new ErrorNotification(
                        messages.getMessage("ProjectState.notReady"),
                        messages.getMessage("ProjectState.wait"),
                        NotificationType.WARNING
                ));
            }
            return false;
        }
        if (propertiesFailed && notify) {
            eventEngine.post(new ErrorNotification(
                    messages.getMessage("ProjectState.gradleProjectPropertiesErr"),
                    messages.getMessage("ProjectState.gradleProjectPropertiesErrExplanation"),
                    NotificationType.ERROR
            ));
        }
        return true;
    }

    @Subscribe
    public void onSourcesEvent(ProjectLoadEvent event) {
        if (!event.isStart()) {
            sourcesLoaded = true;
            sourcesFailed = !event.isSuccess();
            // Properties state is also read from App, so a properties load recorded there counts
            // even if this monitor never saw a matching TaskEvent. propertiesFailed is left as it
            // was.
            if (app.isPropertiesLoaded()) {
                propertiesLoaded = true;
            }
            // Here event.isSuccess() equals !sourcesFailed, because sourcesFailed was set from it
            // two lines above.
            if (pendingReady && event.isSuccess() && propertiesLoaded && !propertiesFailed) {
                notifier.info(messages.getMessage("ProjectState.ready"));
                pendingReady = false;
            }
        }
    }

    @Subscribe
    public void onPropertiesEvent(TaskEvent event) {
        // Only finished task events whose name array contains "properties" change state. Start
        // events and other tasks are ignored.
        if (!event.isStart() && Arrays.asList(event.getTaskNames()).contains("properties")) {
            propertiesLoaded = true;
            propertiesFailed = !event.isSuccess();
            if (pendingReady && event.isSuccess() && sourcesLoaded && !sourcesFailed) {
                notifier.info(messages.getMessage("ProjectState.ready"));
                pendingReady = false;
            }
        }
    }
}
