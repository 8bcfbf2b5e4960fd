package com.telsaria.studio.backend.util;

import java.util.Comparator;

/**
 * Ordering of names for model items; a null name sorts before any other.
 */
public class MigrateHelper {

    private static final Comparator<String> NAME_ORDER = Comparator.nullsFirst(Comparator.naturalOrder());

    public static int compare(String first, String second) {
        return NAME_ORDER.compare(first, second);
    }
}
