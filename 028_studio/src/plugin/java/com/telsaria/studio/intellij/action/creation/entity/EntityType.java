package com.telsaria.studio.intellij.action.creation.entity;

import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Kind of entity offered by EntityCreationDialog; toString() is the text shown in its combo box.
 * An embedded entity has no id, a not persistent one takes only the plain id types.
 */
public enum EntityType {
    PERSISTENT("Persistent"),
    EMBEDDED("Persistent embedded"),
    NOT_PERSISTENT("Not persistent");

    private final String value;

    EntityType(String value) {
        this.value = value;
    }

    public static EntityType getDefault() {
        return PERSISTENT;
    }

    public List<IdType> getSuitableIdTypes() {
        switch (this) {
            case PERSISTENT:
                return Arrays.stream(IdType.values()).filter(idType -> idType != IdType.UNKNOWN)
                        .collect(Collectors.toList());
            case NOT_PERSISTENT:
                return Arrays.asList(IdType.UUID, IdType.STRING, IdType.INTEGER, IdType.LONG);
            default:
                return Collections.emptyList();
        }
    }

    @Override
    public String toString() {
        return value;
    }
}
