/*
 * Carries the list of GeneratorsInfo passed to the constructor. The getter returns that same list
 * reference, so changes made to it by the sender are visible to receivers.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.backend.polymer.generation.model.GeneratorsInfo;

import java.util.List;

/**
 * Client generator event while generator is done start process.
 */
public class FrontGeneratorReadyEvent {
    private List<GeneratorsInfo> availableClients;

    public FrontGeneratorReadyEvent(List<GeneratorsInfo> availableClients) {
        this.availableClients = availableClients;
    }

    public List<GeneratorsInfo> getAvailableClients() {
        return availableClients;
    }
}
