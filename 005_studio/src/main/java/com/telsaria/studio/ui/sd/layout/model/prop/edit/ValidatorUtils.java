package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import java.util.regex.Pattern;

/**
 * Patterns for size values typed into the property editors, e.g. the dialog width and height.
 */
public class ValidatorUtils {

    /**
     * A size in pixels given as a plain number, e.g. "800".
     */
    public static final Pattern NUMBER_REGEXP = Pattern.compile("\\d+");

    /**
     * A size with its unit, e.g. "800px" or "50%", or "auto" (in any case).
     */
    public static final Pattern SIZE_REGEXP = Pattern.compile("\\d+(\\.\\d+)?(px|%)|auto", Pattern.CASE_INSENSITIVE);
}
