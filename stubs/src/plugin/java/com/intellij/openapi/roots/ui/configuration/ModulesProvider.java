// Stand-in for IntelliJ's com.intellij.openapi.roots.ui.configuration.ModulesProvider (not in
// kotlin-compiler): the modules a wizard or settings page works on.
package com.intellij.openapi.roots.ui.configuration;

import com.intellij.openapi.module.Module;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ModulesProvider {
    ModulesProvider EMPTY_MODULES_PROVIDER = new ModulesProvider() {
        @NotNull
        @Override
        public Module[] getModules() {
            return Module.EMPTY_ARRAY;
        }

        @Nullable
        @Override
        public Module getModule(@NotNull String name) {
            return null;
        }
    };

    @NotNull
    Module[] getModules();

    @Nullable
    Module getModule(@NotNull String name);
}
