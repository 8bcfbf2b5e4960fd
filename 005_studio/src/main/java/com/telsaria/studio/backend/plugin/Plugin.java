/*
 * Holds the metadata read from one plugin descriptor, together with the extensions and components
 * built from it. Both lists start empty, and their getters return the live lists, so loaders fill
 * them in place.
 */
package com.telsaria.studio.backend.plugin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Plugin {
    /**
     * The text fields hold the descriptor's element text, or an empty string when that element is
     * absent.
     */
    private String id;
    private String name;
    private String version;
    private String vendor;
    /**
     * Null when the descriptor was read from the source tree in IDE mode rather than from a jar.
     */
    private Path jarPath;
    private List<Extension> extensions = new ArrayList<>();
    private List<PluginComponent> components = new ArrayList<>();

    public Plugin(String id, String name, String version, String vendor, Path jarPath) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.vendor = vendor;
        this.jarPath = jarPath;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getVendor() {
        return vendor;
    }

    public List<Extension> getExtensions() {
        return extensions;
    }

    public List<PluginComponent> getComponents() {
        return components;
    }

    public Path getJarPath() {
        return jarPath;
    }
}
