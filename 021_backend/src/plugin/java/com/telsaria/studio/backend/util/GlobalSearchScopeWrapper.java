/*
 * Wraps a search scope so that two wrappers are equal, and hash alike, whenever their scopes have
 * the same display name, even if the scope objects differ.
 */
package com.telsaria.studio.backend.util;

import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

class GlobalSearchScopeWrapper {
    private GlobalSearchScope scope;

    GlobalSearchScopeWrapper(GlobalSearchScope scope) {
        this.scope = scope;
    }

    public GlobalSearchScope getScope() {
        return scope;
    }

    @Override
    @Contract(value = "null -> false", pure = true)
    public boolean equals(@Nullable Object o) {
        if (o == null) {
            return false;
        }

        // Equality needs the exact same runtime class, so a subclass instance never equals a plain
        // wrapper even when the display names match.
        return this == o ||
                !(this.getClass() != o.getClass()) && scope.getDisplayName().equals(((GlobalSearchScopeWrapper) o).scope.getDisplayName());
    }

    @Override
    public int hashCode() {
        return scope.getDisplayName().hashCode();
    }
}
