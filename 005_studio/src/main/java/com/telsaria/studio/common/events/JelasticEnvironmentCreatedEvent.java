package com.telsaria.studio.common.events;

/**
 * Posted when creating a Jelastic environment has finished, successfully or not.
 */
public class JelasticEnvironmentCreatedEvent {
    private final String name;
    private final boolean success;

    public JelasticEnvironmentCreatedEvent(String name, boolean success) {
        this.name = name;
        this.success = success;
    }

    public String getName() {
        return name;
    }

    public boolean isSuccess() {
        return success;
    }
}
