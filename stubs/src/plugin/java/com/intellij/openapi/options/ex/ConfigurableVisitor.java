// Stand-in for IntelliJ's com.intellij.openapi.options.ex.ConfigurableVisitor (not in
// kotlin-compiler): finds a settings page in groups; ByName finds it by its display name.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableGroup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ConfigurableVisitor {
    protected abstract boolean accept(@NotNull Configurable configurable);

    @Nullable
    public final Configurable find(@NotNull ConfigurableGroup... groups) {
        for (ConfigurableGroup group : groups) {
            // Only each group's top-level pages are checked here; IntelliJ also searches the
            // nested pages of composite ones.
            for (Configurable configurable : group.getConfigurables()) {
                if (accept(configurable)) {
                    return configurable;
                }
            }
        }
        return null;
    }

    public static class ByName extends ConfigurableVisitor {
        private final String name;

        public ByName(@NotNull String name) {
            this.name = name;
        }

        @Override
        protected boolean accept(@NotNull Configurable configurable) {
            return name.equals(configurable.getDisplayName());
        }
    }
}
