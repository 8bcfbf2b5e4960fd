/*
 * Fixes the group and artifact id, so only the version varies between instances.
 */
package com.telsaria.studio.common.model.base;

public class CubaGradlePlugin extends GradlePlugin {

    public static final String GROUP_ID = "com.telsaria.gradle";
    public static final String ARTIFACT_ID = "cuba-plugin";

    public CubaGradlePlugin(String version) {
        super(ARTIFACT_ID, GROUP_ID, version);
    }
}
