/*
 * Holds one compatibility entry for an app component: a platform version range and the artifact
 * versions that go with it. The range is normalized on both the constructor and the setter.
 * satisfiesRequirement reads the platform's clean version as an NPM-style semver and tests it
 * against that range. The no-arg constructor leaves both fields null until the setters run.
 */
package com.telsaria.studio.intellij.appcomponents.descriptor;

import com.telsaria.studio.intellij.appcomponents.util.PlatformVersion;
import com.vdurmont.semver4j.Semver;
import com.vdurmont.semver4j.Semver.SemverType;

import java.util.List;

public class AppComponentCompatibilityInfo {

    private String platformRequirement;
    private List<String> artifactVersions;

    public AppComponentCompatibilityInfo() {
    }

    public AppComponentCompatibilityInfo(String platformRequirement, List<String> artifactVersions) {
        // Normalization runs here, so a null requirement throws NullPointerException from
        // replaceAll.
        this.platformRequirement = fixRequirement(platformRequirement);
        this.artifactVersions = artifactVersions;
    }

    public boolean satisfiesRequirement(PlatformVersion version) {
        // NPM semver type lets ranges such as ">=1.2.0 <2.0.0" or "^1.2" be evaluated.
        return new Semver(version.getCleanVersion(), SemverType.NPM).satisfies(platformRequirement);
    }

    // Turns the "=>" operator into the ">=" form that the semver range parser understands
    private static String fixRequirement(String requirement) {
        // For example, "=>7.1 <8" becomes ">=7.1 <8". The pattern has no regex metacharacters, so
        // it matches literally.
        return requirement.replaceAll("=>", ">=");
    }

    public void setPlatformRequirement(String platformRequirement) {
        this.platformRequirement = fixRequirement(platformRequirement);
    }

    public void setArtifactVersions(List<String> artifactVersions) {
        this.artifactVersions = artifactVersions;
    }

    public List<String> getArtifactVersions() {
        return artifactVersions;
    }
}
