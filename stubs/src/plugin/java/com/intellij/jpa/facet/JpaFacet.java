// Stand-in for the IDE's JPA plug-in's com.intellij.jpa.facet.JpaFacet (not in kotlin-compiler): a
// module's JPA facet; its type is the one a plug-in declares under FacetType.EP_NAME with the id
// "jpa" (none without the JPA plug-in).
package com.intellij.jpa.facet;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetType;
import com.intellij.facet.FacetTypeId;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionsArea;
import com.intellij.openapi.module.Module;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JpaFacet extends Facet<JpaFacetConfiguration> {
    public static final FacetTypeId<JpaFacet> ID = new FacetTypeId<>("jpa");

    public JpaFacet(@NotNull FacetType facetType, @NotNull Module module, @NotNull String name,
                    @NotNull JpaFacetConfiguration configuration, @Nullable Facet underlyingFacet) {
        super(facetType, module, name, configuration, underlyingFacet);
    }

    @SuppressWarnings("unchecked")
    public static FacetType<JpaFacet, JpaFacetConfiguration> getJpaFacetType() {
        ExtensionsArea area = ApplicationManager.getApplication().getExtensionArea();
        if (!area.hasExtensionPoint(FacetType.EP_NAME.getName())) {
            return null;
        }
        for (Object type : area.getExtensionPoint(FacetType.EP_NAME.getName()).getExtensionList()) {
            if (ID.equals(((FacetType<?, ?>) type).getId())) {
                return (FacetType<JpaFacet, JpaFacetConfiguration>) type;
            }
        }
        return null;
    }
}
