// Stand-in for IntelliJ's com.intellij.lang.properties.codeInspection.unused.ImplicitPropertyUsageProvider
// (Properties plug-in, not in kotlin-compiler): an extension that tells the unused-property inspection
// that a property is used though nothing refers to it; the implementations answer isUsed.
package com.intellij.lang.properties.codeInspection.unused;

import com.intellij.lang.properties.psi.Property;

public interface ImplicitPropertyUsageProvider {

    /** True when the property counts as used. */
    boolean isUsed(Property property);
}
