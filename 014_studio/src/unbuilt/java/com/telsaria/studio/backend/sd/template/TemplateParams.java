/*
 * Holds a title, a description, the helper and a message map keyed by string, which keeps its
 * entries in insertion order.
 */
package com.telsaria.studio.backend.sd.template;

import java.util.LinkedHashMap;
import java.util.Map;

class TemplateParams {
    public String title;
    public String description;

    public Map<String, Map<String, String>> messages;

    final ScreenTemplateHelper helper;

    TemplateParams(ScreenTemplateHelper helper) {
        this.helper = helper;
        messages = new LinkedHashMap<>();
    }
}
