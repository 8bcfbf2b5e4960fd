// Stand-in for IntelliJ's com.intellij.facet.FacetManager (not in kotlin-compiler): a module's facets,
// kept with the module while the host runs; changes go through a modifiable model and its commit.
package com.intellij.facet;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Key;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FacetManager implements FacetModel {
    private static final Key<FacetManager> INSTANCE = Key.create("FacetManager");

    private volatile List<Facet> facets = new ArrayList<>();

    @NotNull
    public static FacetManager getInstance(@NotNull Module module) {
        synchronized (INSTANCE) {
            FacetManager manager = module.getUserData(INSTANCE);
            if (manager == null) {
                manager = new FacetManager();
                module.putUserData(INSTANCE, manager);
            }
            return manager;
        }
    }

    @NotNull
    @Override
    public Facet[] getAllFacets() {
        return facets.toArray(new Facet[0]);
    }

    @NotNull
    @Override
    public Facet[] getSortedFacets() {
        // Returned in insertion order; IntelliJ sorts so that underlying facets come before the
        // facets built on them.
        return getAllFacets();
    }

    @Nullable
    @Override
    public <F extends Facet> F getFacetByType(@NotNull FacetTypeId<F> typeId) {
        return find(facets, typeId);
    }

    @NotNull
    public ModifiableFacetModel createModifiableModel() {
        List<Facet> copy = new ArrayList<>(facets);
        return new ModifiableFacetModel() {
            @Override
            public void addFacet(@NotNull Facet facet) {
                copy.add(facet);
            }

            @Override
            public void removeFacet(@NotNull Facet facet) {
                copy.remove(facet);
            }

            @Override
            public void commit() {
                // Swaps in the copy with no events to listeners and no disposal of removed facets,
                // both of which IntelliJ's commit does.
                facets = new ArrayList<>(copy);
            }

            @NotNull
            @Override
            public Facet[] getAllFacets() {
                return copy.toArray(new Facet[0]);
            }

            @NotNull
            @Override
            public Facet[] getSortedFacets() {
                return getAllFacets();
            }

            @Nullable
            @Override
            public <F extends Facet> F getFacetByType(@NotNull FacetTypeId<F> typeId) {
                return find(copy, typeId);
            }
        };
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private static <F extends Facet> F find(List<Facet> facets, FacetTypeId<F> typeId) {
        for (Facet facet : facets) {
            if (facet.getTypeId().equals(typeId)) {
                return (F) facet;
            }
        }
        return null;
    }
}
