// Stand-in for IntelliJ's com.intellij.openapi.projectRoots.Sdk (IDE platform, not in
// kotlin-compiler): a JDK set up in the IDE: its name, type, home path and version string.
package com.intellij.openapi.projectRoots;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Sdk {
    @Nullable
    String getVersionString();

    @NotNull
    String getName();

    @NotNull
    SdkTypeId getSdkType();

    @Nullable
    String getHomePath();
}
