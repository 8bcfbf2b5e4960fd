// Stand-in for the IntelliJ Gradle plug-in's org.jetbrains.plugins.gradle.util.GradleConstants
// (not served): only SYSTEM_ID, the external-system id under which the callers refresh the Gradle
// project and run its tasks.
package org.jetbrains.plugins.gradle.util;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;

public class GradleConstants {
    public static final ProjectSystemId SYSTEM_ID = new ProjectSystemId("GRADLE");

    private GradleConstants() {
    }
}
