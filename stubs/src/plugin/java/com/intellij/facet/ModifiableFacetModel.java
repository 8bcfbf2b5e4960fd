// Stand-in for IntelliJ's com.intellij.facet.ModifiableFacetModel (not in kotlin-compiler): a copy of
// a module's facets that the code changes and then commits.
package com.intellij.facet;

import org.jetbrains.annotations.NotNull;

public interface ModifiableFacetModel extends FacetModel {
    void addFacet(@NotNull Facet facet);

    void removeFacet(@NotNull Facet facet);

    void commit();
}
