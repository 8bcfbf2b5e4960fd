// Stand-in for IntelliJ's com.intellij.framework.detection.impl.FrameworkDetectorRegistry (not in
// kotlin-compiler): the framework types the IDE detects, by id; the host detects none of the IDE's
// (Spring's comes with its Spring plug-in), so none is found.
package com.intellij.framework.detection.impl;

import com.intellij.framework.FrameworkType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FrameworkDetectorRegistry {
    private static final FrameworkDetectorRegistry INSTANCE = new FrameworkDetectorRegistry();

    @NotNull
    public static FrameworkDetectorRegistry getInstance() {
        return INSTANCE;
    }

    @Nullable
    public FrameworkType findFrameworkType(@NotNull String typeId) {
        return null;
    }
}
