package com.telsaria.studio.intellij.action.creation.entity;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;

import java.util.List;

/**
 * The kinds of entity EntityCreationDialog offers, each with the id types its model can take:
 * an embeddable entity has no id of its own, and a not persistent one has no identity or
 * embedded id.
 */
public enum EntityType {
    PERSISTENT("Persistent", ImmutableList.of(IdType.UUID, IdType.LONG, IdType.INTEGER,
            IdType.LONG_IDENTITY, IdType.INTEGER_IDENTITY, IdType.STRING, IdType.EMBEDDED)),
    EMBEDDED("Persistent embedded", ImmutableList.of()),
    NOT_PERSISTENT("Not persistent", ImmutableList.of(IdType.UUID, IdType.LONG, IdType.INTEGER,
            IdType.STRING));

    private final String caption;
    private final List<IdType> suitableIdTypes;

    EntityType(String caption, List<IdType> suitableIdTypes) {
        this.caption = caption;
        this.suitableIdTypes = suitableIdTypes;
    }

    public static EntityType getDefault() {
        return PERSISTENT;
    }

    public List<IdType> getSuitableIdTypes() {
        return suitableIdTypes;
    }

    @Override
    public String toString() {
        return caption;
    }
}
