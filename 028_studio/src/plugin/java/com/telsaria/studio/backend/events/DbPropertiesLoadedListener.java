/*
 * Message bus topic and listener contract with one no-argument callback, dbPropertiesLoaded,
 * published on DB_PROPERTIES_LOADED_TOPIC.
 */
package com.telsaria.studio.backend.events;

import com.intellij.util.messages.Topic;

public interface DbPropertiesLoadedListener {

    Topic<DbPropertiesLoadedListener> DB_PROPERTIES_LOADED_TOPIC =
            Topic.create("Database properties loaded", DbPropertiesLoadedListener.class);

    void dbPropertiesLoaded();
}
