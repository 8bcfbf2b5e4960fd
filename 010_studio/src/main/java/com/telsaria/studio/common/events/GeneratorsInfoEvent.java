/*
 * Event carrying a list of GeneratorsInfo; the getter returns the very list passed in, so any
 * change to it is seen by every holder.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.backend.polymer.generation.model.GeneratorsInfo;

import java.util.List;

public class GeneratorsInfoEvent {

    private List<GeneratorsInfo> generators;

    public GeneratorsInfoEvent(List<GeneratorsInfo> generators) {
        this.generators = generators;
    }

    public List<GeneratorsInfo> getGenerators() {
        return generators;
    }
}
