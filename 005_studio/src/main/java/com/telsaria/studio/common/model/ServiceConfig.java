/*
 * Holds one service configuration of a module: where it lives (a real filesystem Path and a path
 * string), its XML text and a root MenuItem. The no-argument constructor leaves every field null
 * for the setters to fill. copyFrom assigns all five fields from another config, so both end up
 * referring to the same Module and MenuItem objects.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

public class ServiceConfig {
    /**
     * Property key naming the xml field.
     */
    public static final String XML = "xml";

    private Module module;
    private Path realPath;
    private String path;
    private String xml;

    private MenuItem root;

    public ServiceConfig() {
    }

    public ServiceConfig(Module module, Path realPath, String path, String xml) {
        this.module = module;
        this.realPath = realPath;
        this.path = path;
        this.xml = xml;
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public Path getRealPath() {
        return realPath;
    }

    public void setRealPath(Path realPath) {
        this.realPath = realPath;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public MenuItem getRoot() {
        return root;
    }

    public void setRoot(MenuItem root) {
        this.root = root;
    }

    public ServiceConfig copyFrom(ServiceConfig other) {
        module = other.module;
        realPath = other.realPath;
        path = other.path;
        xml = other.xml;
        root = other.root;
        return this;
    }
}
