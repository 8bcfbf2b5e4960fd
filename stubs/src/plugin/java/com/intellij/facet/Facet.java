// Stand-in for IntelliJ's com.intellij.facet.Facet (not in kotlin-compiler): a framework's settings
// attached to a module: its type, module, name and configuration.
package com.intellij.facet;

import com.intellij.openapi.module.Module;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Facet<C extends FacetConfiguration> {
    private final FacetType type;
    private final Module module;
    private final String name;
    private final C configuration;
    private final Facet underlyingFacet;

    public Facet(@NotNull FacetType facetType, @NotNull Module module, @NotNull String name,
                 @NotNull C configuration, @Nullable Facet underlyingFacet) {
        this.type = facetType;
        this.module = module;
        this.name = name;
        this.configuration = configuration;
        this.underlyingFacet = underlyingFacet;
    }

    @NotNull
    public FacetType getType() {
        return type;
    }

    @NotNull
    public FacetTypeId getTypeId() {
        return type.getId();
    }

    @NotNull
    public Module getModule() {
        return module;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public C getConfiguration() {
        return configuration;
    }

    @Nullable
    public Facet getUnderlyingFacet() {
        return underlyingFacet;
    }

    /**
     * Disposal follows only the module here, so a facet removed through FacetManager's model still
     * reports false, unlike IntelliJ's own per-facet disposal.
     */
    public boolean isDisposed() {
        return module.isDisposed();
    }
}
