/*
 * Tracks a fixed set of switchable studio functionalities and their per-project states, reading
 * and writing them through ProjectStudioSettings. The constructor registers each functionality
 * with a localized description. init then loads the project's stored states, and the check, list
 * and save methods work on those in-memory objects. saveFunctionalitySettings uses the project
 * kept by init, so init must run first; enableAll takes its project as an argument instead.
 */
package com.telsaria.studio.common.functionality;

import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.settings.ProjectStudioSettings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.stream.Collectors;

public class StudioFunctionalityManager {

    private ProjectStudioSettings projectSettings;
    private Messages msg;
    private Project project;

    private FunctionalityRegistry registry = new FunctionalityRegistry();

    public StudioFunctionalityManager(ProjectStudioSettings projectSettings, Messages msg) {
        this.projectSettings = projectSettings;
        this.msg = msg;

        // Must run after msg is assigned, because register reads each description from it.
        registry.registerFunctionality();
    }

    public void init(Project project) {
        this.project = project;
        Map<String, StudioFunctionality.State> stateMap = projectSettings.getFunctionalitySettings(project).getStateMap();
        for (StudioFunctionality sf : registry.values()) {
            // Ids missing from the stored map start as NEW; stored ids that match no registered
            // functionality are ignored.
            sf.setState(stateMap.getOrDefault(sf.getId(), StudioFunctionality.State.NEW));
        }
    }

    public boolean checkFunctionality(String id) {
        StudioFunctionality functionality = registry.get(id);
        // Both an unknown id and any state other than ENABLE give false.
        return functionality != null && functionality.getState() == StudioFunctionality.State.ENABLE;
    }

    public void enableAll(Project project) {
        registry.values().forEach(func ->  {
            func.setState(StudioFunctionality.State.ENABLE);
        });
        projectSettings.saveFunctionalitySettings(project, new FunctionalitySettings(registry.values()));
    }

    public Collection<StudioFunctionality> getAllFunctionality() {
        // Returns a set that cannot be altered, but it holds the same functionality objects, so
        // later state changes still show on them.
        return ImmutableSet.copyOf(registry.values());
    }

    public Collection<StudioFunctionality> getNewFunctionality() {
        return registry.values().stream()
                .filter(op -> op.getState() == StudioFunctionality.State.NEW)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public StudioFunctionality getFunctionality(String id) {
        return registry.get(id);
    }

    public void saveFunctionalitySettings() {
        projectSettings.saveFunctionalitySettings(project, new FunctionalitySettings(registry.values()));
    }

    public class FunctionalityRegistry {

        public static final String ONE_TO_ONE_INDEX = "oneToOneIndex";
        public static final String NEW_FK_CONSTRAINT_NAMING = "newFkConstraintNaming";
        public static final String JOINED_INHERITANCE_DELETE_CASCADE = "joinedInheritanceDeleteCascade";

        /**
         * LinkedHashMap keeps registration order, which every values() caller sees; registering
         * the same id twice replaces the earlier entry.
         */
        private Map<String, StudioFunctionality> functionalityMap = new LinkedHashMap<>();

        private void registerFunctionality() {
            register(ONE_TO_ONE_INDEX);
            register(NEW_FK_CONSTRAINT_NAMING);
            register(JOINED_INHERITANCE_DELETE_CASCADE);
        }

        private void register(String id) {
            // Inner, non-static class, so it reads msg from the enclosing manager; the message key
            // is the id behind a fixed prefix.
            functionalityMap.put(id, new StudioFunctionality(id, msg.get("StudioFunctionality.description." + id)));
        }

        private Collection<StudioFunctionality> values() {
            return functionalityMap.values();
        }

        private StudioFunctionality get(String id) {
            return functionalityMap.get(id);
        }
    }
}
