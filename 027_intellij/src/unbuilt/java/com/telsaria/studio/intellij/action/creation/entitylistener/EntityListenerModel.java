/*
 * Model for a listener of entity change events. It adds the target entity to the class name,
 * package and active phases kept by EventListenerModel. It names a Java and a Kotlin template for
 * selectTemplate to choose from. It declares the four Phase constants as its supported event
 * types, each limited to the core module.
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
     * The constructor accepts null here while getEntity promises non-null, so a caller must set an
     * entity before anything reads it.
     */
    private EntityPsi entity;

    public EntityListenerModel(@NotNull String className, @NotNull String packageFqn,
                               @Nullable EntityPsi entity, @NotNull Set<Phase> activePhases) {
        super(className, packageFqn, activePhases);
        this.entity = entity;
    }

    @NotNull
    public EntityPsi getEntity() {
        return entity;
    }

    @Override
    public String getTemplate() {
        // Passes both template names to the base model's selectTemplate, which picks the one to
        // use.
        return selectTemplate("EntityChangeListener.java", "EntityChangeListener.kt");
    }

    @Override
    public Phase[] getAllSupportedEventTypes() {
        return Phase.values();
    }

    public void setEntity(EntityPsi entity) {
        this.entity = entity;
    }

    /**
     * The constant names double as template property keys in EntityListenerCreator. The name field
     * holds a display label, getFqn always returns null, and every phase reports only the core
     * module.
     */
    public enum Phase implements EventListenerType {
        BEFORE_COMMIT("Before commit"),
        AFTER_COMMIT("After commit"),
        AFTER_ROLLBACK("After rollback"),
        AFTER_COMPLETION("After completion");

        String name;

        Phase(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getFqn() {
            return null;
        }

        @Override
        public List<CubaModule> getSupportedCubaModules() {
            return Collections.singletonList(CubaModule.CORE);
        }
    }

}
