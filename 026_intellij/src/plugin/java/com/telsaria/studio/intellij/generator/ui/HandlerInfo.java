package com.telsaria.studio.intellij.generator.ui;

import org.jetbrains.annotations.Nullable;

/**
 * A handler that can be generated in a screen controller (an install point or an event
 * subscription): the id of the descriptor element it is bound to (null for the controller
 * itself) and the kind of that element.
 */
public abstract class HandlerInfo {

    private final String componentId;
    private final Target target;

    protected HandlerInfo(@Nullable String componentId, Target target) {
        this.componentId = componentId;
        this.target = target;
    }

    @Nullable
    public String getComponentId() {
        return componentId;
    }

    public Target getTarget() {
        return target;
    }
}
