package com.telsaria.studio.backend.stat;

import org.jetbrains.annotations.Nullable;

/**
 * The kinds of usage-statistics events that StatManager sends. The suffix names both the event's
 * address under the statistics server URL and its stored stat-&lt;suffix&gt;-&lt;n&gt;.json file.
 */
public enum StatEventType {
    PROJECT_OPEN("open"),
    DISABLE_STATS("cancel");

    public final String fileSuffix;

    StatEventType(String fileSuffix) {
        this.fileSuffix = fileSuffix;
    }

    /**
     * The type of a stored event file's suffix (ignoring case), or null for an unknown one.
     */
    @Nullable
    public static StatEventType getTypeBySuffix(String suffix) {
        for (StatEventType type : values()) {
            if (type.fileSuffix.equalsIgnoreCase(suffix)) {
                return type;
            }
        }
        return null;
    }
}
