package com.telsaria.studio.backend.model;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Display names of the model's enum constants (EntityAttribute's FetchType and DeletePolicy), read
 * as "group.key" from the entity designer's bundle. A missing bundle or key gives the key itself,
 * as the web studio's Messages does.
 */
public class Messages {

    private static final String BUNDLE = "messages.EdBundle";

    public static String getString(String group, String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE).getString(group + "." + key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
