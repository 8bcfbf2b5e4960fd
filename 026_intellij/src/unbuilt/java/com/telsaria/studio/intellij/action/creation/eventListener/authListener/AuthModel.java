/*
 * Model for generating an authentication listener class, passing name, package and chosen event
 * types to EventListenerModel.
 */
package com.telsaria.studio.intellij.action.creation.eventListener.authListener;

import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel;
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel.EventListenerType;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class AuthModel extends EventListenerModel {


    public AuthModel(@NotNull String className,
                     @NotNull String packageFqn,
                     @NotNull Set<? extends EventListenerType> activeEventTypes) {
        super(className, packageFqn, activeEventTypes);
    }


    @Override
    public String getTemplate() {
        // Java template name first, Kotlin second; the inherited selectTemplate makes the choice.
        return selectTemplate("AuthListener.java", "KtAuthListener.kt");
    }

    @Override
    public AuthModel$EventType[] getAllSupportedEventTypes() {
        // Every constant of AuthModel$EventType is offered as a choice.
        return AuthModel$EventType.values();
    }
}
