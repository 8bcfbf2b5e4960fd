/*
 * Holds the studio features by id in registration order and creates the built-in ones. Each
 * description comes from the manager's messages under a key formed from the feature id.
 */
package com.telsaria.studio.common.functionality;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class FunctionalityRegistry {

    public static final String ONE_TO_ONE_INDEX = "oneToOneIndex";
    public static final String NEW_FK_CONSTRAINT_NAMING = "newFkConstraintNaming";
    public static final String JOINED_INHERITANCE_DELETE_CASCADE = "joinedInheritanceDeleteCascade";

    /**
     * LinkedHashMap keeps the order of the register calls, and every listing returns features in
     * that order.
     */
    private Map<String, StudioFunctionality> functionalities = new LinkedHashMap<>();
    final FunctionalityManager manager;

    public FunctionalityRegistry(FunctionalityManager manager) {
        this.manager = manager;
    }

    final void registerDefaults() {
        register(ONE_TO_ONE_INDEX);
        register(NEW_FK_CONSTRAINT_NAMING);
        register(JOINED_INHERITANCE_DELETE_CASCADE);
    }

    private void register(String id) {
        // Registering an id again replaces the earlier entry. The description key for
        // ONE_TO_ONE_INDEX, for example, is StudioFunctionality.description.oneToOneIndex.
        functionalities.put(id, new StudioFunctionality(id, manager.messages.get("StudioFunctionality.description." + id)));
    }

    final Collection<StudioFunctionality> getFunctionalities() {
        // Returns a live view of the map values, not a copy.
        return functionalities.values();
    }

    final StudioFunctionality getFunctionality(String name) {
        return functionalities.get(name);
    }
}
