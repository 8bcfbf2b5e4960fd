/*
 * Holds the one currently open project and tells registered listeners when it is opened, closed,
 * or closed in order to be reopened. Listeners are kept sorted by descending priority. Opening
 * notifies the highest priority first, while closing and reopening notify the lowest priority
 * first. Opening records the event in statistics, stores a user-level "lastOpenTimestamp" setting,
 * moves hot deploy mappings to project-level settings, and saves the project before any listener
 * is told. The constructor also adds the parser's remote Maven repository as a listener when both
 * exist.
 */
package com.telsaria.studio.backend;

import com.google.common.collect.ListMultimap;
import com.telsaria.studio.backend.pm.RegisteredProjectsLoader;
import com.telsaria.studio.backend.settings.ProjectStudioSettings;
import com.telsaria.studio.backend.settings.SettingsType;
import com.telsaria.studio.backend.settings.SettingsValue;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelHolder {

    public ModelHolder(StatManager statManager,
                       RegisteredProjectsLoader projectsLoader,
                       ProjectStudioSettings projectStudioSettings) {
        this.statManager = statManager;
        this.projectsLoader = projectsLoader;

        this.projectStudioSettings = projectStudioSettings;

        if (projectsLoader.getProjectParser() != null &&
                projectsLoader.getProjectParser().getRemoteMavenRepository() != null) {
            addListener(projectsLoader.getProjectParser().getRemoteMavenRepository());
        }
    }

    private StatManager statManager;
    private RegisteredProjectsLoader projectsLoader;
    private final ProjectStudioSettings projectStudioSettings;


    private Logger log = LoggerFactory.getLogger(getClass());
    private Project project;
    /**
     * Kept sorted by ListenerEntry ordering after every add. Adding, removing and taking a
     * snapshot are synchronized on this holder.
     */
    private List<ListenerEntry> listeners = new ArrayList<>();

    /**
     * Equality and hash use only the listener, so the same listener cannot be registered twice
     * with different priorities.
     */
    private static class ListenerEntry implements Comparable<ListenerEntry> {
        private final Listener listener;
        private final int priority;

        private ListenerEntry(Listener listener, int priority) {
            Objects.requireNonNull(listener);
            this.listener = listener;
            this.priority = priority;
        }

        @Override
        public int compareTo(ListenerEntry o) {
            // Sorts in descending priority, so an entry with priority 10 comes before one with
            // priority 0.
            return o.priority - this.priority;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ListenerEntry entry = (ListenerEntry) o;

            if (!listener.equals(entry.listener)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return listener.hashCode();
        }
    }

    public interface Listener {
        void projectOpened(Project project);

        void projectClosed();

        void projectToReopened(Project project, String reopenMsg);
    }

    public Project getProject() {
        return project;
    }

    public void openProject(Project project) {
        // Statistics see the project before the field is set. Listeners then read it through
        // getProject because it is set before they are notified.
        statManager.onOpenProject(project);

        this.project = project;
        log.info("Opening " + project);

        project.setSettingsValue("lastOpenTimestamp", String.valueOf(System.currentTimeMillis()), SettingsType.USER);

        migrateHotDeployMapping(project);

        projectsLoader.saveProjectAndSettings(project);

        // Iterates a snapshot, so a listener may add or remove listeners during the callback
        // without disturbing this loop.
        for (ListenerEntry entry : snapshotListeners()) {
            entry.listener.projectOpened(this.project);
        }

        log.debug("Project {} is opened", project);
    }

    // moves hot deploy mappings stored with a non-PROJECT settings type to PROJECT
    private void migrateHotDeployMapping(Project project) {
        ListMultimap<String, SettingsValue> prjSettings = project.getSettings();

        List<SettingsValue> hotDeployMappings = prjSettings.get("hotDeployMapping");
        // Only the first stored value's type is checked. If that one is already PROJECT, nothing
        // is migrated. Each moved value also has its path converted to Unix form.
        if (!hotDeployMappings.isEmpty() && hotDeployMappings.get(0).getType() != SettingsType.PROJECT) {
            hotDeployMappings = prjSettings.removeAll("hotDeployMapping");
            for (SettingsValue hotDeployMapping : hotDeployMappings) {
                prjSettings.put("hotDeployMapping", new SettingsValue(StudioFiles.toUnix(hotDeployMapping.getValue()), SettingsType.PROJECT));
            }
            // Writes the migrated settings to the project's path right away, separate from the
            // save that openProject does afterwards.
            projectStudioSettings.saveSettings(prjSettings, project.getPath());
        }
    }

    public void closeProject() {
        log.info("Closing " + project);

        statManager.onProjectClose(project);

        // The field is cleared before listeners run, so getProject returns null inside
        // projectClosed, while statistics above still receive the project.
        project = null;
        List<ListenerEntry> reversed = new ArrayList<>(listeners);
        Collections.reverse(reversed);
        for (ListenerEntry entry : reversed) {
            entry.listener.projectClosed();
        }

        log.debug("Project is closed");
    }

    public void toReopenProject(String reopenMsg) {
        log.info("Closing " + project);

        statManager.onProjectClose(project);

        // The copy is taken before the field is cleared, so listeners get a project to reopen even
        // though getProject is already null.
        Project copyProject = Project.simpleCopyFrom(project);

        project = null;
        List<ListenerEntry> reversed = new ArrayList<>(listeners);
        Collections.reverse(reversed);
        for (ListenerEntry entry : reversed) {
            entry.listener.projectToReopened(copyProject, reopenMsg);
        }

        log.debug("Project is closed");
    }

    public void addListener(Listener listener) {
        addListener(listener, 0);
    }

    /**
     * A listener that is already registered is ignored, keeping its first priority.
     * Collections.sort is stable, so listeners with equal priority keep the order in which they
     * were added.
     */
    public synchronized void addListener(Listener listener, int priority) {
        ListenerEntry entry = new ListenerEntry(listener, priority);

        if (!listeners.contains(entry)) {
            listeners.add(entry);
            Collections.sort(listeners);
        }
    }

    private synchronized List<ListenerEntry> snapshotListeners() {
        return new ArrayList<>(listeners);
    }

    /**
     * Removes only the first matching entry. Because duplicates are never added, that is the only
     * entry for this listener.
     */
    public synchronized void removeListener(Listener listener) {
        for (ListenerEntry entry : new ArrayList<>(listeners)) {
            if (entry.listener.equals(listener)) {
                listeners.remove(entry);
                break;
            }
        }
    }

}
