/*
 * Lists the licensing states an instance can be in, each with a display description; AUTO_LIMITED
 * and MANUAL_LIMITED share the same description.
 */
package com.telsaria.studio.backend.um;

public enum TransportState {

    PRIORITY("This instance"),
    DEFAULT("Default"),
    AUTO_LIMITED("Remote instance"),
    MANUAL_LIMITED("Remote instance"),
    INIT("Init");

    private final String description;

    public static TransportState[] getAll() {
        return TransportState.values();
    }

    /**
     * Throws IllegalArgumentException when the name matches no constant exactly, including on
     * case.
     */
    public static TransportState fromName(String name){
        return Enum.valueOf(TransportState.class, name);
    }


    TransportState(final String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

}
