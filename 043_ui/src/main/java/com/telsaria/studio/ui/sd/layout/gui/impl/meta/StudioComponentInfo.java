/*
 * Plain mutable record of a component's XML naming, caption, description, documentation link,
 * default property and class name.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.meta;

public class StudioComponentInfo {
    public String xmlName;
    public String xmlns;
    public String xmlnsPrefix;
    public String caption;
    public String description;
    public String documentationURL;
    public String defaultProperty;
    public String classQualifiedName;
}
