/*
 * Message bus topic and listener contract with a single no-argument callback, baseThemesLoaded.
 */
package com.telsaria.studio.backend.events;

import com.intellij.util.messages.Topic;

public interface BaseThemesLoadedListener {

    Topic<BaseThemesLoadedListener> BASE_THEMES_LOADED_TOPIC =
            Topic.create("Base project themes loaded event", BaseThemesLoadedListener.class);

    void baseThemesLoaded();
}
