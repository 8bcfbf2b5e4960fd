/*
 * Holds the one open project and tells registered listeners when it opens or closes. Opening
 * acquires the project in the app lock, stamps a user-scope open time, moves hot-deploy mappings
 * into project scope, records the project in the tracker, then notifies listeners in priority
 * order. Closing releases the lock, clears the current project and notifies listeners in reverse
 * order. Adding, removing and the open-time listener snapshot all synchronize on this object.
 */
package com.telsaria.studio.backend;

import com.google.common.collect.ListMultimap;
import com.telsaria.studio.backend.m.SettingEntry;
import com.telsaria.studio.backend.m.SettingScope;
import com.telsaria.studio.backend.m.StudioSettingsStore;
import com.telsaria.studio.backend.lock.AppLock;
import com.telsaria.studio.backend.pm.ProjectTracker;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectController {

    private Logger log = LoggerFactory.getLogger(getClass());
    private Project project;
    private List<ListenerEntry> listeners = new ArrayList<>();
    private AppLock registry;
    private ProjectTracker tracker;
    private final StudioSettingsStore settingsWriter;

    public ProjectController(AppLock registry, ProjectTracker tracker, StudioSettingsStore settingsWriter) {
        this.registry = registry;
        this.tracker = tracker;
        this.settingsWriter = settingsWriter;

        // reopen the project the tracker already holds
        if (tracker.getCurrent() != null && tracker.getCurrent().getProject() != null) {
            // This runs during construction, while the listener list is still empty, so listeners
            // added later never hear of this first open.
            openProject(tracker.getCurrent().getProject());
        }
    }

    public Project getProject() {
        return project;
    }

    public void openProject(Project project) {
        // The lock is taken before the field is set, so if acquire throws, the current project
        // stays unchanged.
        registry.acquire(project);
        this.project = project;

        log.info("Opening " + project);
        project.putSetting("lastOpenTimestamp", String.valueOf(System.currentTimeMillis()), SettingScope.USER);

        fixHotDeployMappings(project);

        tracker.setCurrent(project);

        // The copy is made under the monitor so that a listener which adds or removes listeners
        // while being notified does not break this loop.
        List<ListenerEntry> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(listeners);
        }
        for (ListenerEntry entry : snapshot) {
            entry.listener.projectOpened(this.project);
        }
        log.debug("Project {} is opened", project);
    }

    /**
     * Only the first entry's scope is checked. If it is not PROJECT, every hotDeployMapping entry
     * is removed and re-added with a normalized path and PROJECT scope. All settings are then
     * written to the project path. For example, two USER entries become two PROJECT entries in the
     * same order.
     */
    private void fixHotDeployMappings(Project project) {
        ListMultimap<String, SettingEntry> settings = project.getSettings();
        List<SettingEntry> hotDeployMappings = settings.get("hotDeployMapping");
        if (!hotDeployMappings.isEmpty() && hotDeployMappings.get(0).getScope() != SettingScope.PROJECT) {
            List<SettingEntry> removed = settings.removeAll("hotDeployMapping");
            for (SettingEntry settingEntry : removed) {
                settings.put("hotDeployMapping",
                        new SettingEntry(FileUtils2.normalizePath(settingEntry.getValue()), SettingScope.PROJECT));
            }
            settingsWriter.writeSettings(settings, project.getPath());
        }
    }

    public void closeProject() {
        log.info("Closing " + project);

        registry.release(project);

        project = null;
        // Reversing the sorted copy tells the lowest-priority listener first.
        List<ListenerEntry> reverseListeners = new ArrayList<>(listeners);
        Collections.reverse(reverseListeners);
        for (ListenerEntry entry : reverseListeners) {
            entry.listener.projectClosed();
        }
        log.debug("Project is closed");
    }

    public void closeProjectNotifying(String path) {
        log.info("Closing " + project);

        registry.release(project);

        // The copy is taken before the field is nulled, since after that there is nothing to pass
        // to listeners.
        Project closingProject = Project.copyProject(project);
        project = null;
        List<ListenerEntry> reverseListeners = new ArrayList<>(listeners);
        Collections.reverse(reverseListeners);
        for (ListenerEntry entry : reverseListeners) {
            entry.listener.projectClosing(closingProject, path);
        }
        log.debug("Project is closed");
    }

    /**
     * Uses default priority 0, so entries with negative priority come after these.
     */
    public void addListener(ProjectListener listener) {
        addListener(listener, 0);
    }

    /**
     * A duplicate listener is ignored even if the priority differs. Collections.sort is stable, so
     * equal priorities keep their insertion order.
     */
    public synchronized void addListener(ProjectListener listener, int priority) {
        ListenerEntry entry = new ListenerEntry(listener, priority);
        if (!listeners.contains(entry)) {
            listeners.add(entry);
            Collections.sort(listeners);
        }
    }

    /**
     * At most one entry is removed, the first whose listener is equal.
     */
    public synchronized void removeListener(ProjectListener listener) {
        for (ListenerEntry existentListener : new ArrayList<>(listeners)) {
            if (existentListener.listener.equals(listener)) {
                listeners.remove(existentListener);
                break;
            }
        }
    }
}
