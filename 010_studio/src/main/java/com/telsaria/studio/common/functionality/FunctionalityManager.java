/*
 * Tracks the on/off states of a fixed set of studio features for the project in hand. A registry
 * built with this manager holds the features keyed by id. loadStates copies saved states from the
 * project settings onto them, the query methods read those live objects, and save or enableAll
 * write every state back through the settings storage. loadStates should run before save, because
 * save writes to the project that loadStates recorded.
 */
package com.telsaria.studio.common.functionality;

import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.settings.ProjectStudioSettings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.stream.Collectors;

public class FunctionalityManager {

    private ProjectStudioSettings settingsStorage;
    /**
     * Package-private so the registry can read it when it builds feature descriptions.
     */
    Messages messages;
    private Project currentProject;

    /**
     * Created during field initialization, before the constructor body runs, but it reads no
     * manager field until registerDefaults is called.
     */
    private FunctionalityRegistry registry = new FunctionalityRegistry(this);

    public FunctionalityManager(ProjectStudioSettings settingsStorage, Messages messages) {
        this.settingsStorage = settingsStorage;
        this.messages = messages;
        // Must follow the messages assignment, because each registration looks up its description
        // through manager.messages, which is still null before that line.
        registry.registerDefaults();
    }

    public void loadStates(Project project) {
        this.currentProject = project;
        Map<String, StudioFunctionality.State> savedStates = settingsStorage.getFunctionalitySettings(project).getStateMap();
        for (StudioFunctionality functionality : registry.getFunctionalities()) {
            // A feature with no saved entry starts as NEW, so a feature added to the registry
            // later shows up as new for an existing project.
            functionality.setState(savedStates.getOrDefault(functionality.getId(), StudioFunctionality.State.NEW));
        }
    }

    public boolean isEnabled(String functionalityName) {
        StudioFunctionality functionality = registry.getFunctionality(functionalityName);
        // An unknown name and a NEW state both count as disabled.
        return functionality != null && functionality.getState() == StudioFunctionality.State.ENABLE;
    }

    public void enableAll(Project project) {
        registry.getFunctionalities().forEach(functionality -> functionality.setState(StudioFunctionality.State.ENABLE));
        // Saves to the project passed in, not to the one recorded by loadStates, and leaves
        // currentProject unchanged.
        settingsStorage.saveFunctionalitySettings(project, new FunctionalitySettings(registry.getFunctionalities()));
    }

    public Collection<StudioFunctionality> getAll() {
        // Returns a snapshot in registration order, but the features in it are the same live
        // objects, so changing their state still affects the manager.
        return ImmutableSet.copyOf(registry.getFunctionalities());
    }

    public Collection<StudioFunctionality> getNewFunctionalities() {
        return registry.getFunctionalities().stream()
                .filter(studioFunctionality -> studioFunctionality.getState() == StudioFunctionality.State.NEW)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public StudioFunctionality getFunctionality(String name) {
        return registry.getFunctionality(name);
    }

    public void save() {
        // currentProject is null until loadStates has run, and it is passed on as it is.
        settingsStorage.saveFunctionalitySettings(currentProject,
                new FunctionalitySettings(registry.getFunctionalities()));
    }
}
