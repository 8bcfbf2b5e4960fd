/*
 * Extracts a major.minor.revision number from a dependency version string, such as a bower entry,
 * as a PolymerVersion.
 */
package com.telsaria.studio.backend.polymer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Parses string for component version number
 */
public class VersionParser {

    /**
     * Matches one to three dot-separated parts, each a number, with "x" or "X" allowed after the
     * first. Because find() searches anywhere, "#^2.1.x" yields "2.1.x".
     */
    private Pattern version = Pattern.compile("[0-9]+(\\.([0-9]+|[xX])){0,2}");
    /**
     * Holds the raw version text given to the constructor.
     */
    private String VERSION_PATTERN;

    public VersionParser(String versionText) {
        VERSION_PATTERN = versionText;
    }

    @Nullable
    public PolymerVersion parse() {
        String text = extractVersionText(VERSION_PATTERN);
        if (text == null) {
            return null;
        }
        Matcher matcher = version.matcher(text);

        if (matcher.find()) {
            String[] versionComponents = matcher.group().split("\\.");

            // Missing parts stay 0 and "x" counts as 0, so "2" gives 2.0.0 and "1.x" gives 1.0.0;
            // the fourth constructor argument is null.
            Integer major = 0;
            Integer minor = 0;
            Integer revision = 0;
            if (versionComponents.length > 0) {
                major = parseVersionPart(versionComponents[0]);
            }
            if (versionComponents.length > 1) {
                minor = parseVersionPart(versionComponents[1]);
            }
            if (versionComponents.length > 2) {
                revision = parseVersionPart(versionComponents[2]);
            }
            return new PolymerVersion(major, minor, revision, null);
        }

        return null;

    }

    @Nullable
    private String extractVersionText(String value) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        // for values like name#0.1.2 keep only the part starting at '#'
        if (value.contains("#")) {
            return value.substring(value.indexOf("#"));
        }
        return value;
    }

    private Integer parseVersionPart(String part) {
        if (part.equalsIgnoreCase("x")) {
            return 0;
        }
        // Digits beyond the int range make parseInt throw NumberFormatException.
        return Integer.parseInt(part);
    }

}
