/*
 * Immutable @AsyncEvent naming an environment and whether creating it succeeded;
 * EnvironmentCreator publishes it with true on success and false on most failures.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

@AsyncEvent
public class EnvironmentStateEvent {

    private String environmentName;

    private boolean created;

    public EnvironmentStateEvent(String environmentName, boolean created) {
        this.environmentName = environmentName;
        this.created = created;
    }

    public String getEnvironmentName() {
        return environmentName;
    }

    public boolean isCreated() {
        return created;
    }
}
