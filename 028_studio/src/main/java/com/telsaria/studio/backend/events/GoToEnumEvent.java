/*
 * Mutable event object that carries one Enum value, set in the constructor and replaceable through
 * the setter.
 */
package com.telsaria.studio.backend.events;

public class GoToEnumEvent {

    private Enum projectEnum;

    public GoToEnumEvent(Enum projectEnum) {
        this.projectEnum = projectEnum;
    }

    public Enum getProjectEnum() {
        return projectEnum;
    }

    public void setProjectEnum(Enum projectEnum) {
        this.projectEnum = projectEnum;
    }
}
