package com.telsaria.studio.backend.sd;

public class ThemeConstantsProcessor {

    public static final String THEME_PREFIX = "theme://";

    /**
     * Held as a string, not a number, so it is used as text.
     */
    public static final String DEFAULT_VALUE = "100";
}
