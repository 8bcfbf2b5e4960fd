// Stand-in for IntelliJ's com.intellij.facet.FacetType (not in kotlin-compiler): a kind of facet,
// declared in plugin.xml under EP_NAME: its id, names, default configuration and how a facet of it is
// made.
package com.intellij.facet;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.module.Module;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FacetType<F extends Facet, C extends FacetConfiguration> {
    public static final ExtensionPointName<FacetType> EP_NAME = ExtensionPointName.create("com.intellij.facetType");

    private final FacetTypeId<F> id;
    private final String stringId;
    private final String presentableName;

    protected FacetType(@NotNull FacetTypeId<F> id, @NotNull String stringId, @NotNull String presentableName) {
        this.id = id;
        this.stringId = stringId;
        this.presentableName = presentableName;
    }

    @NotNull
    public final FacetTypeId<F> getId() {
        return id;
    }

    @NotNull
    public final String getStringId() {
        return stringId;
    }

    @NotNull
    public String getPresentableName() {
        return presentableName;
    }

    @NotNull
    public String getDefaultFacetName() {
        return presentableName;
    }

    public abstract C createDefaultConfiguration();

    public abstract F createFacet(@NotNull Module module, String name, @NotNull C configuration, @Nullable Facet underlyingFacet);
}
