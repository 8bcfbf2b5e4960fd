/*
 * Holds one Enum, set in the constructor and replaceable later through setProjectEnum.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Enum;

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
