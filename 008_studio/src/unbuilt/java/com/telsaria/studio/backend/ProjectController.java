/*
 * Keeps the current project and tells registered listeners when it is opened, closed or saved
 * under another path. Listeners sit in one list sorted by priority, highest first. Opening
 * notifies them in that order, while closing and save-as walk a reversed copy, so high-priority
 * listeners hear last. Opening also reports usage, stamps the last-open time as a user setting and
 * moves hot deploy mappings into project scope before any listener runs.
 */
package com.telsaria.studio.backend;

import com.google.common.collect.ListMultimap;
import com.telsaria.studio.backend.baseprojects.ProjectSession;
import com.telsaria.studio.backend.settings.HotDeployMapping;
import com.telsaria.studio.backend.settings.SettingScope;
import com.telsaria.studio.backend.settings.SettingsStorage;
import com.telsaria.studio.backend.statistics.UsageStatsManager;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectController {

    public ProjectController(UsageStatsManager registry, ProjectSession projectSession, SettingsStorage settingsWriter) {
        this.registry = registry;
        this.projectSession = projectSession;
        this.settingsWriter = settingsWriter;
        // Field initializers have already run, so the listener list exists but is empty, and this
        // reopening notifies no listeners.
        if (projectSession.getSavedState() != null && projectSession.getSavedState().getProject() != null) {
            openProject(projectSession.getSavedState().getProject());
        }
    }

    private UsageStatsManager registry;
    private ProjectSession projectSession;
    private final SettingsStorage settingsWriter;

    private Logger logger = LoggerFactory.getLogger(this.getClass());
    private Project project;

    private List<PrioritizedListener> listeners = new ArrayList<>();

    public Project getProject() {
        return project;
    }

    public void openProject(Project project) {
        registry.reportStartup(project);
        this.project = project;
        logger.info("Opening " + project);
        project.setSetting("lastOpenTimestamp", String.valueOf(System.currentTimeMillis()), SettingScope.USER);
        migrateHotDeployMappings(project);
        projectSession.setCurrentProject(project);
        // The copy is taken under the same lock that guards adding and removing, so a listener can
        // register or unregister during its callback without disturbing this loop.
        List<PrioritizedListener> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(listeners);
        }
        for (PrioritizedListener listener : snapshot) {
            listener.listener.onProjectOpened(this.project);
        }
        logger.debug("Project {} is opened", project);
    }

    // Moves hot deploy mappings stored in another scope to the project scope
    private void migrateHotDeployMappings(Project project) {
        ListMultimap settings = project.getSettings();
        List<HotDeployMapping> mappings = settings.get("hotDeployMapping");
        // Only the first mapping's scope is checked: if it is already PROJECT, the whole list is
        // taken as migrated and nothing is rewritten.
        if (mappings.isEmpty() || mappings.get(0).getScope() == SettingScope.PROJECT) {
            return;
        }
        // Each mapping is replaced by one with a normalized path and PROJECT scope, and the result
        // is then written to the settings at the project's path.
        for (HotDeployMapping mapping : (List<HotDeployMapping>) settings.removeAll("hotDeployMapping")) {
            settings.put("hotDeployMapping",
                    new HotDeployMapping(FileUtils2.normalizePath(mapping.getValue()), SettingScope.PROJECT));
        }
        settingsWriter.writeSettings(settings, project.getPath());
    }

    public void closeProject() {
        logger.info("Closing " + project);
        registry.reportProjectClose(project);
        this.project = null;
        // Reversed copy: with priorities 10 and 0, the 0 listener is told first and the 10
        // listener last, the opposite of opening.
        List<PrioritizedListener> info = new ArrayList<>(listeners);
        Collections.reverse(info);
        for (PrioritizedListener listener : info) {
            listener.listener.onProjectClosed();
        }
        logger.debug("Project is closed");
    }

    public void saveProjectAs(String projectPath) {
        logger.info("Closing " + project);
        registry.reportProjectClose(project);
        // The copy is taken before the field is cleared, and it is what listeners receive together
        // with the new path.
        Project project = Project.copyOf(this.project);
        this.project = null;
        List<PrioritizedListener> info = new ArrayList<>(listeners);
        Collections.reverse(info);
        for (PrioritizedListener listener : info) {
            listener.listener.onProjectSaveAs(project, projectPath);
        }
        logger.debug("Project is closed");
    }

    /**
     * Adds project listener with priority=0
     */
    public void addListener(ProjectListener projectListener) {
        addPrioritizedListener(projectListener, 0);
    }

    public synchronized void addPrioritizedListener(ProjectListener projectListener, int priority) {
        final PrioritizedListener listener = new PrioritizedListener(projectListener, priority);
        // Contains compares only the wrapped listener, so re-adding it with another priority
        // leaves the first entry and its priority unchanged. Sorting after each add keeps the list
        // ordered, and because the sort is stable, equal priorities keep insertion order.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            Collections.sort(listeners);
        }
    }

    public synchronized void removeListener(ProjectListener projectListener) {
        // Stops at the first match, and the add-time check means there is at most one entry per
        // listener.
        for (PrioritizedListener listener : new ArrayList<>(listeners)) {
            if (listener.listener.equals(projectListener)) {
                listeners.remove(listener);
                break;
            }
        }
    }
}
