/*
 * Holds a new auth listener's class name, package and selected event types for
 * AuthListenerCreator, exposing all thirteen AuthModel$EventType constants as the supported set
 * along with the auth listener template names.
 */
package com.telsaria.studio.intellij.action.creation.eventListener.authListener;

import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel;
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel$EventListenerType;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Model of Security Listener containing active event types.
 */
public class AuthModel extends EventListenerModel {

    /**
     * Accepts any set of EventListenerModel$EventListenerType, so the compiler does not limit
     * active types to AuthModel$EventType; the creator writes flags only for the thirteen
     * supported constants.
     */
    public AuthModel(@NotNull String className, @NotNull String packageFqn, @NotNull Set<? extends EventListenerModel$EventListenerType> activeEventTypes) {
        super(className, packageFqn, activeEventTypes);
    }

    @Override
    public String getTemplate() {
        return selectTemplate("AuthListener.java", "AuthListener.kt");
    }

    @Override
    public AuthModel$EventType[] getAllSupportedEventTypes() {
        return AuthModel$EventType.values();
    }

}
