package com.telsaria.studio.backend.model.readonly;

import com.telsaria.studio.backend.model.Enum;

/**
 * Read-only view of an enum of the plug-in's model (TemplateApi's findEnum) that exposes only its
 * fully qualified name.
 */
public class ReadOnlyEnum {
    private final Enum anEnum;

    public ReadOnlyEnum(Enum anEnum) {
        this.anEnum = anEnum;
    }

    public String getFqn() {
        return anEnum.getFqn();
    }
}
