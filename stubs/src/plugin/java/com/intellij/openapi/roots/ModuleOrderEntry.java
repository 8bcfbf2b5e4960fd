// Stand-in for IntelliJ's com.intellij.openapi.roots.ModuleOrderEntry (not in kotlin-compiler): a
// module's dependency on another module.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ModuleOrderEntry extends OrderEntry {
    @Nullable
    Module getModule();

    @NotNull
    String getModuleName();
}
