/*
 * Carries the XML tag name and attribute map that FormFieldGenerationHelper chooses for one entity
 * attribute's form field.
 */
package com.telsaria.studio.backend.ed.attr;

import java.util.Map;

public class FormFieldGenerationInfo {

    public final String tagName;
    public final Map<String, String> attrs;

    public FormFieldGenerationInfo(String tagName, Map<String, String> attributes) {
        this.tagName = tagName;
        this.attrs = attributes;
    }
}
