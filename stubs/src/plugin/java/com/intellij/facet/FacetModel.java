// Stand-in for IntelliJ's com.intellij.facet.FacetModel (not in kotlin-compiler): a module's facets.
package com.intellij.facet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FacetModel {
    @NotNull
    Facet[] getAllFacets();

    @NotNull
    Facet[] getSortedFacets();

    @Nullable
    <F extends Facet> F getFacetByType(@NotNull FacetTypeId<F> typeId);
}
