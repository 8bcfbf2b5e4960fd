/*
 * Reports, as "group (version)" entries joined by ", ", each project whose platform version
 * differs from the given platform version in its major.minor part; the result is an empty string
 * when there are none.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.util.PlatformVersion;

import java.util.List;

public class ProjectChecker {

    public static String getVersionIncompatibilityErrors(String platformVersion, List<BaseProject> projects) {
        StringBuilder sb = new StringBuilder();
        for (BaseProject project : projects) {
            String thirdPartyVersion = project.getCubaVersion();
            // Projects with no version are skipped, and only the major.minor parts are compared,
            // so patch-level differences pass.
            if (thirdPartyVersion != null && PlatformVersion.compare(
                    PlatformVersion.getMajorMinor(platformVersion),
                    PlatformVersion.getMajorMinor(thirdPartyVersion)) != 0) {
                if (sb.length() != 0)
                    sb.append(", ");
                sb.append(project.getArtifactGroup()).append(" ").append("(").append(thirdPartyVersion).append(")");
            }
        }
        return sb.toString();
    }
}
