/*
 * Identifies a Gradle plugin with a fixed group id and artifact id, so callers supply only the
 * plugin version.
 */
package com.telsaria.studio.backend.model.base;

import com.telsaria.studio.common.model.base.GradlePlugin;

public class CubaGradlePlugin extends GradlePlugin {
    public static final String GROUP_ID = "com.telsaria.gradle";
    public static final String ARTIFACT_ID = "cuba-plugin";

    public CubaGradlePlugin(String version) {
        super(ARTIFACT_ID, GROUP_ID, version);
    }
}
