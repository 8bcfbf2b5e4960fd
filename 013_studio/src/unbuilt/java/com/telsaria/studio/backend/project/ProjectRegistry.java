/*
 * Keeps the in-memory list of projects, seeded from the project store, and routes every change
 * through that store and the project configurator. After any save, creation or removal it notifies
 * registered listeners. Add, create and remove change the in-memory list right away. Reload
 * replaces the list wholesale with whatever the store reads back.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.AsyncRunner;
import com.telsaria.studio.backend.settings.SettingsStore;
import com.telsaria.studio.common.model.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

/**
 * Holds global list of projects.
 */
public class ProjectRegistry {

    /**
     * Replaced as a whole by the constructor and by reload(), so no caller should hold on to this
     * list.
     */
    private List<Project> projects = new ArrayList<>();
    private List<ProjectListener> listeners = new ArrayList<>();
    private ProjectStore store;
    private SettingsStore settingsStore;
    private ProjectConfigurator metadata;
    /**
     * Handed to each new Project built in createProject.
     */
    private AsyncRunner projectFactory;

    public ProjectRegistry(ProjectStore store, SettingsStore settingsStore, ProjectConfigurator metadata, AsyncRunner projectFactory) {
        this.store = store;
        this.settingsStore = settingsStore;
        this.metadata = metadata;
        this.projectFactory = projectFactory;

        // Projects are loaded at construction time, so the store must already be able to read its
        // configuration file.
        projects = store.loadProjects();
    }

    /**
     * Returns a sorted copy, so callers can reorder it without touching the registry.
     */
    public List<Project> getProjects() {
        ArrayList<Project> projectList = new ArrayList<>(projects);
        Collections.sort(projectList, (p1, p2) -> {
            // ObjectUtils.compare puts null before non-null, and negating the result gives newest
            // first with projects lacking a timestamp last; ties fall back to name, then path,
            // both ascending.
            int result = ObjectUtils.compare(p1.getSettingValue("lastOpenTimestamp"), p2.getSettingValue("lastOpenTimestamp"));
            if (result != 0)
                return result * (-1);
            result = ObjectUtils.compare(p1.getName(), p2.getName());
            if (result != 0)
                return result;
            result = ObjectUtils.compare(p1.getPath(), p2.getPath());
            return result;
        });

        return projectList;
    }

    public void reload() {
        projects = store.loadProjects();
    }

    /**
     * Runs the configurator's prepare and refresh steps, re-reads the project's settings from the
     * store, then saves and notifies exactly as saveProject does.
     */
    public void deleteProject(Project p) {
        metadata.prepareProject(p);
        metadata.refreshProject(p);
        metadata.refreshProjectModel(p);
        store.reloadProject(p);
        saveProject(p);
    }

    /**
     * The store write comes first, then the configurator callback, then listeners, so listeners
     * see the persisted state.
     */
    public void saveProject(Project p) {
        store.saveProject(p);
        metadata.onProjectSaved(p);
        notifyListeners(p);
    }

    /**
     * The list takes the project even if an equal one is already present.
     */
    public void addProject(Project project) {
        projects.add(project);
        saveProject(project);
    }

    /**
     * Drops the project's element from projects.xml, matched by path, and rewrites that file
     * before listeners are told.
     */
    public void removeProject(Project p) {
        projects.remove(p);
        store.updateProject(p);
        notifyListeners(p);
    }

    /**
     * Synchronous creation of the project.
     */
    public Project createProject(File dir, String namespace) {

        // The name is left null and settings are seeded from the settings store by absolute path.
        // The project then goes to store.saveProject directly, so the configurator's
        // onProjectSaved is not called here.
        Project project = new Project(dir.getAbsolutePath(), null, projectFactory);
        project.setNamespace(namespace);
        project.getSettings().putAll(settingsStore.loadSettings(project.getPath()));

        metadata.prepareProject(project);
        metadata.setUpNewProject(project);

        projects.add(project);
        store.saveProject(project);

        notifyListeners(project);
        return project;
    }

    public void addListener(ProjectListener listener) {
        // Duplicates, judged by equals, are ignored, so a listener is called at most once per
        // change.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(ProjectListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners must not add or remove listeners from inside onProjectChanged, since the for-each
     * over the ArrayList would then fail.
     */
    private void notifyListeners(Project changed) {
        for (ProjectListener listener : listeners) {
            listener.onProjectChanged(changed);
        }
    }
}
