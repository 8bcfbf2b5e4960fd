// Stand-in for IntelliJ's com.intellij.openapi.projectRoots.SdkType (not in kotlin-compiler): a kind
// of SDK known by its name.
package com.intellij.openapi.projectRoots;

import org.jetbrains.annotations.NotNull;

public abstract class SdkType implements SdkTypeId {
    private final String name;

    protected SdkType(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    @Override
    public String getName() {
        return name;
    }
}
