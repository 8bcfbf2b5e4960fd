// Stand-in for the IDE's JPA plug-in's com.intellij.jpa.facet.JpaFacetConfiguration (not in
// kotlin-compiler): a JPA facet's settings, here its default JPA provider's name.
package com.intellij.jpa.facet;

import com.intellij.facet.FacetConfiguration;

public class JpaFacetConfiguration implements FacetConfiguration {
    private String defaultJPAProviderName;

    public String getDefaultJPAProviderName() {
        return defaultJPAProviderName;
    }

    public void setDefaultJPAProviderName(String defaultJPAProviderName) {
        this.defaultJPAProviderName = defaultJPAProviderName;
    }
}
