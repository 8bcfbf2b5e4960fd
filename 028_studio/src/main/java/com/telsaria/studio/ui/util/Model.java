/*
 * Pairs a string value with a flag that marks it as a default entry.
 */
package com.telsaria.studio.ui.util;

public interface Model {
    String getValue();
    boolean isDefaultValue();
}
