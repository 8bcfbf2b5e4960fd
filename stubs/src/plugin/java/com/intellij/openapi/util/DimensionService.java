// Stand-in for IntelliJ's com.intellij.openapi.util.DimensionService (not in kotlin-compiler): remembers the size and location of windows by key for this run.
package com.intellij.openapi.util;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DimensionService {
    private static final DimensionService INSTANCE = new DimensionService();

    /**
     * Sizes and locations live only in these maps for the JVM's life, unlike IntelliJ's
     * DimensionService, which saves them with the application state.
     */
    private final Map<String, Dimension> sizes = new ConcurrentHashMap<>();
    private final Map<String, Point> locations = new ConcurrentHashMap<>();

    public static DimensionService getInstance() {
        return INSTANCE;
    }

    @Nullable
    public Dimension getSize(@NotNull String key) {
        Dimension size = sizes.get(key);
        return size == null ? null : new Dimension(size);
    }

    public void setSize(@NotNull String key, @Nullable Dimension size) {
        if (size == null) {
            sizes.remove(key);
        } else {
            sizes.put(key, new Dimension(size));
        }
    }

    @Nullable
    public Point getLocation(@NotNull String key) {
        Point location = locations.get(key);
        return location == null ? null : new Point(location);
    }

    public void setLocation(@NotNull String key, @Nullable Point location) {
        if (location == null) {
            locations.remove(key);
        } else {
            locations.put(key, new Point(location));
        }
    }
}
