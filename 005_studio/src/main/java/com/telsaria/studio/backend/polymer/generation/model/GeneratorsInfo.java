package com.telsaria.studio.backend.polymer.generation.model;

import java.util.List;

/**
 * A front client as the generator tool lists it (read from its JSON output): the client's name,
 * the technology it is built on and its generators.
 */
public class GeneratorsInfo {

    private String name;
    private String clientBaseTech;
    private List<GeneratorInfo> generators;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClientBaseTech() {
        return clientBaseTech;
    }

    public void setClientBaseTech(String clientBaseTech) {
        this.clientBaseTech = clientBaseTech;
    }

    public List<GeneratorInfo> getGenerators() {
        return generators;
    }

    public void setGenerators(List<GeneratorInfo> generators) {
        this.generators = generators;
    }
}
