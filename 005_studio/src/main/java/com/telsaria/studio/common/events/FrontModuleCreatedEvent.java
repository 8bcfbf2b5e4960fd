/*
 * Carries one GeneratorsInfo set at construction and read back through its getter; the class has
 * no setter.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.backend.polymer.generation.model.GeneratorsInfo;

/**
 * Generator event about front module created.
 */
public class FrontModuleCreatedEvent {
    private GeneratorsInfo generatorsInfo;

    public FrontModuleCreatedEvent(GeneratorsInfo generatorsInfo) {
        this.generatorsInfo = generatorsInfo;
    }

    public GeneratorsInfo getGeneratorsInfo() {
        return generatorsInfo;
    }
}
