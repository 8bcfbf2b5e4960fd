/*
 * Exposes only the fully qualified name of the wrapped Enum model.
 */
package com.telsaria.studio.common.model.readonly;

public class ReadOnlyEnum {
    private final com.telsaria.studio.common.model.Enum anEnum;

    public ReadOnlyEnum(com.telsaria.studio.common.model.Enum anEnum) {
        this.anEnum = anEnum;
    }

    public String getFqn() {
        return anEnum.getFqn();
    }
}
