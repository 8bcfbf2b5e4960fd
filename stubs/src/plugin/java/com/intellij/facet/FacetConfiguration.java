// Stand-in for IntelliJ's com.intellij.facet.FacetConfiguration (not in kotlin-compiler): the settings
// of a facet.
package com.intellij.facet;

public interface FacetConfiguration {
}
