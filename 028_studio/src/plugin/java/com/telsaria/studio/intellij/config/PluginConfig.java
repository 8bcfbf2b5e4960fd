package com.telsaria.studio.intellij.config;

/**
 * The plug-in's settings of a project (ProjectPlugin.getConfig).
 */
public class PluginConfig {

    /**
     * Whether the entity class chooser lists only the project's own classes.
     */
    public boolean showOnlyProjectClasses;

    /**
     * Whether the generated table DDL adds an index for each foreign key (ArtifactGenerator).
     */
    public boolean generateForeignKeyIndices;
}
