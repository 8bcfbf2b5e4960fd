package com.telsaria.studio.backend.pm;

import org.apache.commons.lang.StringUtils;

/**
 * Put into the template binding as groovyEscapeHelper: escapes a value written into a Groovy
 * string literal of a build script, where a backslash, a quote or a "$" would end or interpolate
 * the string.
 */
public class GroovyEscapeHelper {
    public String escape(String value) {
        return StringUtils.replaceEach(value,
                new String[]{"\\", "'", "\"", "$"},
                new String[]{"\\\\", "\\'", "\\\"", "\\$"});
    }
}
