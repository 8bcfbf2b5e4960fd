/*
 * Contract for models that carry an id, internal UUID, XML name and equality test.
 */
package com.telsaria.studio.ui.sd.layout.model;

import java.util.UUID;

public interface IdentifiableModel<T> {
    String getId();

    void setInternalId(UUID uuid);

    UUID getInternalId();

    String getXmlName();

    boolean isEqual(T obj);
}
