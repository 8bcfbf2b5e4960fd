// Stand-in for IntelliJ's com.intellij.openapi.projectRoots.SdkTypeId (not in kotlin-compiler): a kind
// of SDK, by name; a dependent kind needs another SDK to work (the host's Java SDKs never do).
package com.intellij.openapi.projectRoots;

import org.jetbrains.annotations.NotNull;

public interface SdkTypeId {
    @NotNull
    String getName();

    default boolean isDependent() {
        return false;
    }
}
