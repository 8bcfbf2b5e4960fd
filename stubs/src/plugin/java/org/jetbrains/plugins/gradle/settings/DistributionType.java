// Stand-in for the IntelliJ Gradle plug-in's org.jetbrains.plugins.gradle.settings.DistributionType
// (not served): where the Gradle that imports a project comes from.
package org.jetbrains.plugins.gradle.settings;

public enum DistributionType {
    BUNDLED, DEFAULT_WRAPPED, WRAPPED, LOCAL
}
