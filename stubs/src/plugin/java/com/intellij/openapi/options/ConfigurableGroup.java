// Stand-in for IntelliJ's com.intellij.openapi.options.ConfigurableGroup (IDE platform, not in kotlin-compiler): a group of settings pages (borrowed minimal: only the type ShowSettingsUtilImpl names).
package com.intellij.openapi.options;

public interface ConfigurableGroup {
}
