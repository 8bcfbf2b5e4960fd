package com.telsaria.studio.backend.model;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Display names of the entity model's enum constants (cardinality, fetch type, delete policy).
 * A name is looked up under the key "group.key" in the bundle
 * com/telsaria/studio/backend/model/messages; like the studio's other message lookups, a key
 * without a text is returned as its own text.
 */
public class Messages {
    private static final String BUNDLE_NAME = "com.telsaria.studio.backend.model.messages";

    public static String getString(String group, String key) {
        String fullKey = group + "." + key;
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);
            return bundle.containsKey(fullKey) ? bundle.getString(fullKey) : key;
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
