package com.telsaria.studio.backend.model.readonly;

/**
 * Read-only view of an enum that exposes only its fully qualified name.
 */
public class ReadOnlyEnum {
    private final com.telsaria.studio.backend.model.Enum anEnum;

    public ReadOnlyEnum(com.telsaria.studio.backend.model.Enum anEnum) {
        this.anEnum = anEnum;
    }

    public String getFqn() {
        return anEnum.getFqn();
    }
}
