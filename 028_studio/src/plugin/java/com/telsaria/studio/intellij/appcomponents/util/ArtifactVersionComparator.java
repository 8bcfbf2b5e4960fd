/*
 * Orders artifact versions with IntelliJ's VersionComparatorUtil. A version equal to the
 * "$cubaVersion" placeholder is replaced by the configured platform version's value, so it sorts
 * as that concrete version.
 */
package com.telsaria.studio.intellij.appcomponents.util;

import com.intellij.util.text.VersionComparatorUtil;

import java.util.Comparator;

public class ArtifactVersionComparator implements Comparator<ArtifactVersion> {
    private final PlatformVersion platformVersion;

    public ArtifactVersionComparator(PlatformVersion platformVersion) {
        this.platformVersion = platformVersion;
    }

    @Override
    public int compare(ArtifactVersion version1, ArtifactVersion version2) {
        return VersionComparatorUtil.compare(getVersion(version1), getVersion(version2));
    }

    /**
     * Any version other than the placeholder is compared by its own literal value.
     */
    private String getVersion(ArtifactVersion version) {
        return version.isCubaVersionVar() ? platformVersion.myValue : version.myValue;
    }

}
