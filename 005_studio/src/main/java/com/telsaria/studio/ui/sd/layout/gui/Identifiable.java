package com.telsaria.studio.ui.sd.layout.gui;

import java.util.UUID;

/**
 * Interface to be implemented by UI components that have an id.
 */
public interface Identifiable {
    String getComponentId();

    void setComponentId(String id);

    /**
     * UUID id, kept separate from the string component id.
     */
    UUID getInternalId();

    void setInternalId(UUID uuid);
}
