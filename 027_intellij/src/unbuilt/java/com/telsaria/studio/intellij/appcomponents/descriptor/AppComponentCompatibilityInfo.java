/*
 * Holds one compatibility entry: a platform requirement expression and the artifact versions
 * usable when it holds. The constructor and the setter both pass the requirement through
 * fixRequirement. satisfiesRequirement parses the stored text into a new PlatformRequirement on
 * each call.
 */
package com.telsaria.studio.intellij.appcomponents.descriptor;

import com.telsaria.studio.intellij.appcomponents.util.PlatformVersion;

import java.util.List;

public class AppComponentCompatibilityInfo {

    //for example >6.10, >6.10,<7.0, >6.10=>7.0, ~6.10, =6.10
    private String platformRequirement;

    private List<String> artifactVersions;

    public AppComponentCompatibilityInfo() {}

    public AppComponentCompatibilityInfo(String platformRequirement, List<String> artifactVersions) {
        this.platformRequirement = fixRequirement(platformRequirement);
        this.artifactVersions = artifactVersions;
    }

    public boolean satisfiesRequirement(PlatformVersion platformVersion) {
        return new PlatformRequirement(platformRequirement).satisfies(platformVersion);
    }

    /**
     * Rewrites every "=>" as ">=", so ">6.10=>7.0" becomes ">6.10>=7.0". A null requirement throws
     * NullPointerException here.
     */
    private static String fixRequirement(String requirement) {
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
