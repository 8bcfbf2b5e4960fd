// Stand-in for IntelliJ's com.intellij.facet.FacetTypeId (not in kotlin-compiler): the id of a kind of
// facet, shown as its text.
package com.intellij.facet;

import org.jetbrains.annotations.NotNull;

public final class FacetTypeId<F extends Facet> {
    private final String id;

    public FacetTypeId(@NotNull String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
