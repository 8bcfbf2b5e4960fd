/*
 * Tracks the single open project and notifies registered listeners as projects open and close.
 * openProject records stats, stamps and saves the project, then calls listeners highest priority
 * first; the close methods clear the project and call listeners in reverse order. Listener
 * registration is synchronized on the manager, and every loop over listeners runs on a copy of the
 * list, so callbacks never walk the live list.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.backend.project.ProjectStore;
import com.telsaria.studio.backend.settings.SettingsScope;
import com.telsaria.studio.backend.statistics.StatManager;
import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectManager {
    private StatManager tracker;
    private ProjectStore registry;

    public ProjectManager(StatManager tracker, ProjectStore registry) {
        this.tracker = tracker;
        this.registry = registry;
    }

    private Logger log = LoggerFactory.getLogger(getClass());
    private Project project;

    /**
     * Kept sorted by descending priority, with at most one entry per listener, by addListener.
     */
    private List<ListenerEntry> listeners = new ArrayList<>();

    public Project getProject() {
        return project;
    }

    public void openProject(Project project) {
        tracker.trackProjectOpened(project);
        this.project = project;

        log.info("Opening " + project);

        // The stamp is set before saving so the stored project carries its latest open time in
        // milliseconds.
        project.setSetting("lastOpenTimestamp", String.valueOf(System.currentTimeMillis()), SettingsScope.USER);
        registry.saveProject(project);

        List<ListenerEntry> opening;
        synchronized (this) {
            opening = new ArrayList<>(listeners);
        }
        for (ListenerEntry entry : opening) {
            entry.listener.projectOpened(this.project);
        }
        log.debug("Project {} is opened", project);
    }

    public void closeProject() {
        log.info("Closing " + project);

        tracker.trackProjectClosed(project);
        // Cleared before notifying, so getProject returns null inside projectClosed callbacks.
        project = null;

        List<ListenerEntry> closing = new ArrayList<>(listeners);
        // Reversed so the listener notified first on open is notified last on close.
        Collections.reverse(closing);

        for (ListenerEntry entry : closing) {
            entry.listener.projectClosed();
        }
        log.debug("Project is closed");
    }

    public void closeProjectWith(String reason) {
        log.info("Closing " + project);

        tracker.trackProjectClosed(project);
        // Copied before the field is cleared so listeners still receive the closed project's data.
        Project projectCopy = Project.copy(project);
        project = null;

        List<ListenerEntry> closing = new ArrayList<>(listeners);
        Collections.reverse(closing);

        for (ListenerEntry entry : closing) {
            entry.listener.projectClosedWith(projectCopy, reason);
        }
        log.debug("Project is closed");
    }

    public void addListener(ProjectListener listener) {
        addListener(listener, 0);
    }

    public synchronized void addListener(ProjectListener listener, int priority) {
        ListenerEntry entry = new ListenerEntry(listener, priority);
        // contains matches by listener alone, so re-adding a listener with a new priority is
        // ignored and the old priority stays; the stable sort keeps equal priorities in insertion
        // order.
        if (!listeners.contains(entry)) {
            listeners.add(entry);
            Collections.sort(listeners);
        }
    }

    public synchronized void removeListener(ProjectListener listener) {
        for (ListenerEntry entry : new ArrayList<>(listeners)) {
            if (entry.listener.equals(listener)) {
                listeners.remove(entry);
                break;
            }
        }
    }
}
