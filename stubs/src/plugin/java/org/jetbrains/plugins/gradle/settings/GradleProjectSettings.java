// Stand-in for the IntelliJ Gradle plug-in's org.jetbrains.plugins.gradle.settings.GradleProjectSettings
// (not served): the settings of a linked Gradle project the code sets and reads: the Gradle
// distribution, the JDK Gradle runs with, and modules per source set.
package org.jetbrains.plugins.gradle.settings;

import com.intellij.openapi.externalSystem.settings.ExternalProjectSettings;

public class GradleProjectSettings extends ExternalProjectSettings {
    private DistributionType distributionType;
    private String gradleJvm;
    private boolean resolveModulePerSourceSet = true;

    public DistributionType getDistributionType() {
        return distributionType;
    }

    public void setDistributionType(DistributionType distributionType) {
        this.distributionType = distributionType;
    }

    public String getGradleJvm() {
        return gradleJvm;
    }

    public void setGradleJvm(String gradleJvm) {
        this.gradleJvm = gradleJvm;
    }

    public boolean isResolveModulePerSourceSet() {
        return resolveModulePerSourceSet;
    }

    public void setResolveModulePerSourceSet(boolean resolveModulePerSourceSet) {
        this.resolveModulePerSourceSet = resolveModulePerSourceSet;
    }
}
