// Stand-in for IntelliJ's com.intellij.openapi.options.ConfigurableGroup (not in kotlin-compiler): a
// named group of settings pages.
package com.intellij.openapi.options;

public interface ConfigurableGroup {
    String getDisplayName();

    Configurable[] getConfigurables();
}
