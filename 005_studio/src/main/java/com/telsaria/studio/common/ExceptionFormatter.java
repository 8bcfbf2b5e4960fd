package com.telsaria.studio.common;

import java.util.Objects;

/**
 * Helpers shared by the screen designer's inheritance code (ComponentInheritanceUpdater).
 */
public class ExceptionFormatter {

    /**
     * Null-safe equality: two nulls are equal, null and a value are not.
     */
    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

    /**
     * A boolean property value: null counts as false.
     */
    public static boolean toBoolean(Object value) {
        return Boolean.TRUE.equals(value);
    }
}
