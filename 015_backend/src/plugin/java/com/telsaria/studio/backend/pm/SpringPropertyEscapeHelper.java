package com.telsaria.studio.backend.pm;

import org.apache.commons.lang.StringUtils;

/**
 * Put into the template binding as propertyEscapeHelper: escapes a value written into a Spring
 * .properties file, where a backslash starts an escape and "${" starts a placeholder.
 */
public class SpringPropertyEscapeHelper {
    public String escape(String value) {
        return StringUtils.replaceEach(value,
                new String[]{"\\", "${"},
                new String[]{"\\\\", "\\${"});
    }
}
