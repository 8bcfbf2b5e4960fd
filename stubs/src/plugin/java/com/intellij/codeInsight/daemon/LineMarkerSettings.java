// Stand-in for IntelliJ's com.intellij.codeInsight.daemon.LineMarkerSettings (not in kotlin-compiler): which gutter icons are switched on, by descriptor id.
package com.intellij.codeInsight.daemon;

import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LineMarkerSettings {
    private static final LineMarkerSettings INSTANCE = new LineMarkerSettings();

    private final Map<String, Boolean> providers = new ConcurrentHashMap<>();

    /**
     * Settings live only in this in-memory map here, unlike IntelliJ, which persists them across
     * restarts.
     */
    public static LineMarkerSettings getSettings() {
        return INSTANCE;
    }

    public boolean isEnabled(@NotNull GutterIconDescriptor descriptor) {
        return providers.getOrDefault(descriptor.getId(), descriptor.isEnabledByDefault());
    }

    public void setEnabled(@NotNull GutterIconDescriptor descriptor, boolean selected) {
        providers.put(descriptor.getId(), selected);
    }
}
