// Stand-in for IntelliJ's com.intellij.framework.FrameworkType (not in kotlin-compiler): a framework
// the IDE can detect, known by its id.
package com.intellij.framework;

import org.jetbrains.annotations.NotNull;

public abstract class FrameworkType {
    private final String id;

    protected FrameworkType(@NotNull String id) {
        this.id = id;
    }

    @NotNull
    public final String getId() {
        return id;
    }

    @NotNull
    public abstract String getPresentableName();
}
