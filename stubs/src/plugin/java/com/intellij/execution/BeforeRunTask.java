// Stand-in for IntelliJ's com.intellij.execution.BeforeRunTask (not in kotlin-compiler): a step that
// runs before a run configuration starts; it holds its provider's id and whether it is enabled.
package com.intellij.execution;

import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NotNull;

public abstract class BeforeRunTask<T extends BeforeRunTask<?>> implements Cloneable {
    @NotNull
    private final Key<T> providerId;
    private boolean enabled;

    protected BeforeRunTask(@NotNull Key<T> providerId) {
        this.providerId = providerId;
    }

    @NotNull
    public final Key<T> getProviderId() {
        return providerId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
