/*
 * Holds what the dialog collects for a new entity listener: class name, package, target entity and
 * the set of active transaction phases. All of these are tied to the "EntityChangeListener.java"
 * template, and Phase lists the event types such a listener can handle.
 */
package com.telsaria.studio.intellij.action.creation.entitylistener;

import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityListenerModel extends EventListenerModel {

    private EntityPsi entity;

    public EntityListenerModel(@NotNull String className, @NotNull String packageFqn, @Nullable EntityPsi entity,
                               @NotNull Set<Phase> activePhases) {
        super(className, packageFqn, activePhases, "EntityChangeListener.java");
        this.entity = entity;
    }

    /**
     * Returns the stored entity as is; the constructor accepts null, so the result is non-null
     * only after a real entity was passed in or set.
     */
    @NotNull
    public EntityPsi getEntity() {
        //noinspection ConstantConditions
        return entity;
    }

    @Override
    public Phase[] getAllSupportedEventTypes() {
        return Phase.values();
    }

    public void setEntity(EntityPsi entity) {
        this.entity = entity;
    }

    public enum Phase implements EventListenerType {
        BEFORE_COMMIT("Before commit"),
        AFTER_COMMIT("After commit"),
        AFTER_ROLLBACK("After rollback"),
        AFTER_COMPLETION("After completion"),
        /**
         * BEFORE_PERSIST is the only phase with a since value; the others get null through the
         * one-argument constructor.
         */
        BEFORE_PERSIST("Before persist", "7.1-SNAPSHOT");

        String name;
        String since;

        Phase(String name, String since) {
            this.name = name;
            this.since = since;
        }

        Phase(String s) {
            this(s, null);
        }

        public String getSince() {
            return since;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getFqn() {
            // No phase has a qualified name, so this is null for every constant.
            return null;
        }

        @Override
        public List<CubaModule> getSupportedCubaModules() {
            // Every phase reports CORE as its only supported module.
            return Arrays.asList(CubaModule.CORE);
        }
    }
}
