/*
 * Exposes the fully qualified name of an enum descriptor through a read-only wrapper.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.common.model.EnumDescriptor;

public class ReadOnlyEnum {

    private final EnumDescriptor anEnum;

    public ReadOnlyEnum(EnumDescriptor anEnum) {
        this.anEnum = anEnum;
    }

    public String getFqn() {
        return anEnum.getFqn();
    }
}
