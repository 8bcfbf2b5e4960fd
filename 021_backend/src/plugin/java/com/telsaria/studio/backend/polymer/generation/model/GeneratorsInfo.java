package com.telsaria.studio.backend.polymer.generation.model;

import java.util.List;

/**
 * A front client as the generator tool lists it (read from its JSON output): the client's name,
 * the technology it is built on and its generators. The plug-in's front module dialog also keeps
 * on it the caption it shows, whether the client's build uses Bower, and the generator version the
 * user asked for (null for the default one).
 */
public class GeneratorsInfo {

    private String name;
    private String clientBaseTech;
    private List<GeneratorInfo> generators;
    private String caption;
    private boolean bower;
    private String customVersion;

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

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** The caption, which the front module dialog's list shows. */
    @Override
    public String toString() {
        return caption;
    }

    public boolean getBower() {
        return bower;
    }

    public void setBower(boolean bower) {
        this.bower = bower;
    }

    public String getCustomVersion() {
        return customVersion;
    }

    public void setCustomVersion(String customVersion) {
        this.customVersion = customVersion;
    }
}
