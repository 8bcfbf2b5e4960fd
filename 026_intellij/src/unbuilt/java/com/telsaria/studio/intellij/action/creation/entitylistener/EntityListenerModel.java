/*
 * Holds the settings for generating an entity listener class: class name, package, target entity
 * and the chosen set of Phase values, which the superclass stores. The entity can be swapped later
 * through setEntity. The template name is picked between a Java and a Kotlin variant through the
 * inherited selectTemplate. Phase lists the listener moments offered, each with a display name, an
 * optional since value, and the CORE module as its only supported module.
 */
package com.telsaria.studio.intellij.action.creation.entitylistener;

import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel;
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel.EventListenerType;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityListenerModel extends EventListenerModel {
    /**
     * May be null when the model is built without an entity; only setEntity replaces it
     * afterwards.
     */
    private EntityPsi entity;

    public EntityListenerModel(@NotNull String className, @NotNull String packageName, @Nullable EntityPsi forEntity, @NotNull Set<Phase> phases) {
        super(className, packageName, phases);
        this.entity = forEntity;
    }

    @Override
    public Phase[] getAllSupportedEventTypes() {
        // Every constant of Phase is offered, so all five phases are selectable.
        return Phase.values();
    }

    public void setEntity(EntityPsi entity) {
        this.entity = entity;
    }

    @NotNull
    public EntityPsi getEntity() {
        return entity;
    }

    @Override
    public String getTemplate() {
        return selectTemplate("EntityChangeListener.java", "KtEntityChangeListener.kt");
    }

    public enum Phase implements EventListenerType {
        BEFORE_COMMIT("Before commit"),
        AFTER_COMMIT("After commit"),
        AFTER_ROLLBACK("After rollback"),
        AFTER_COMPLETION("After completion"),
        /**
         * Only BEFORE_PERSIST carries a since value; the four others go through the one-argument
         * constructor and get null.
         */
        BEFORE_PERSIST("Before persist", "7.1-SNAPSHOT");

        String name;
        String since;

        Phase(String name, String since) {
            this.name = name;
            this.since = since;
        }

        Phase(String name) {
            // Delegates with since set to null, so getSince returns null for these phases.
            this(name, null);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getFqn() {
            return null;
        }

        public String getSince() {
            return since;
        }

        @Override
        public List<CubaModule> getSupportedCubaModules() {
            // Each phase reports CORE as its single module.
            return Collections.singletonList(CubaModule.CORE);
        }
    }
}
