/*
 * Describes an application-context listener to create: class name, package and the chosen event
 * types go to the base model, and it also exposes the full set of types the creator iterates and
 * the template name it uses.
 */
package com.telsaria.studio.intellij.action.creation.eventListener.applicationContextListener;

import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ApplicationContextModel extends EventListenerModel {


    public ApplicationContextModel(@NotNull String className, @NotNull String packageFqn, @NotNull Set<ApplicationContextModel$EventType> activeEventTypes) {
        super(className, packageFqn, activeEventTypes);
    }


    @Override
    public ApplicationContextModel$EventType[] getAllSupportedEventTypes() {
        return ApplicationContextModel$EventType.values();
    }

    @Override
    public String getTemplate() {
        // Passes both template names to the base model's selectTemplate, which returns one of
        // them.
        return selectTemplate("ApplicationContextListener.java", "ApplicationContextListener.kt");
    }
}
