/*
 * Exposes only the fully qualified name of a wrapped enum type, read from it on each call.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.common.model.EnumType;

public class ReadOnlyEnum {

    private final EnumType anEnum;

    public ReadOnlyEnum(EnumType anEnum) {
        this.anEnum = anEnum;
    }

    public String getFqn() {
        return anEnum.getFqn();
    }
}
