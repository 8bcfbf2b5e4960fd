/*
 * Coordinates for the Gradle plugin, with a fixed group and id; only the version given to the
 * constructor varies.
 */
package com.telsaria.studio.common.model.base;

public class CubaGradlePlugin extends ArtifactCoordinates {
    public static final String PLUGIN_GROUP = "com.telsaria.gradle";
    public static final String PLUGIN_ID = "cuba-plugin";

    public CubaGradlePlugin(String version) {
        super(PLUGIN_ID, PLUGIN_GROUP, version);
    }
}
