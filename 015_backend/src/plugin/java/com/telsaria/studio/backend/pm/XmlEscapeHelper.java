package com.telsaria.studio.backend.pm;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Put into the template binding as xmlEscapeHelper: escapes a value written into an XML file.
 */
public class XmlEscapeHelper {
    public String escape(String value) {
        return StringEscapeUtils.escapeXml(value);
    }
}
