/*
 * Extracts the lowest version named in a Bower dependency endpoint string. getMinSpecifiedVersion
 * takes the text from a '#' onward, or the whole endpoint if there is none. It finds the first
 * version-like run in that text and turns its parts into a Version, where x and missing parts
 * count as zero. Range operators and any suffix are dropped.
 */
package com.telsaria.studio.backend.polymer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class BowerDependency {

    /**
     * Matches a leading number plus at most two more parts, each a number or x. For
     * example, "^1.2.x" yields "1.2.x".
     */
    private Pattern VERSION_PATTERN = Pattern.compile("[0-9]+(\\.([0-9]+|[xX])){0,2}");

    private String endpoint;

    public BowerDependency(String endpoint) {
        this.endpoint = endpoint;
    }

    @Nullable
    public Version getMinSpecifiedVersion() {
        // Example: "some/pkg#^2.1.0" gives "#^2.1.0", in which the pattern finds "2.1.0",
        // producing Version(2, 1, 0). A null or empty endpoint returns null here.
        String semverRange = getSemverRange(endpoint);
        if (semverRange == null)
            return null;

        Matcher versionMatcher = VERSION_PATTERN.matcher(semverRange);
        if (versionMatcher.find()) {
            String version = versionMatcher.group();
            // The match holds one to three dot-separated parts, so "1.x" splits into "1" and "x"
            // and becomes 1.0.0 through the defaults below.
            String[] versionParts = version.split("\\.");
            // major
            Integer majorNumber = versionParts.length > 0 ? numerizeVersionSign(versionParts[0]) : 0;
            // minor
            Integer minorNumber = versionParts.length > 1 ? numerizeVersionSign(versionParts[1]) : 0;
            // patch
            Integer patchNumber = versionParts.length > 2 ? numerizeVersionSign(versionParts[2]) : 0;
            // no suffix here - just stripping it if specified
            return new Version(majorNumber, minorNumber, patchNumber, null);
        }
        return null;
    }

    @Nullable
    private String getSemverRange(String endpoint) {
        if (StringUtils.isEmpty(endpoint))
            return null;

        // The returned text keeps the '#' itself, and the matcher's find skips it along with
        // operators such as ^ or ~.
        if (endpoint.contains("#"))
            return endpoint.substring(endpoint.indexOf("#"));

        return endpoint;
    }

    private Integer numerizeVersionSign(String versionSign) {
        if (versionSign.equalsIgnoreCase("x"))
            return 0;
        // By the pattern, only digit runs reach here besides x. A run too large for an int makes
        // parseInt throw NumberFormatException.
        return Integer.parseInt(versionSign);
    }

    /**
     * Holder of a parsed version with no setters; getMinSpecifiedVersion always passes a null
     * suffix.
     */
    public static class Version {
        private int majorNumber;
        private int minorNumber;
        private int patchNumber;
        private String suffix;

        public Version(int majorNumber, int minorNumber, int patchNumber, String suffix) {
            this.majorNumber = majorNumber;
            this.minorNumber = minorNumber;
            this.patchNumber = patchNumber;
            this.suffix = suffix;
        }

        public int getMajorNumber() {
            return majorNumber;
        }

        public int getMinorNumber() {
            return minorNumber;
        }

        public int getPatchNumber() {
            return patchNumber;
        }

        public String getSuffix() {
            return suffix;
        }
    }

}
