// Stand-in for IntelliJ's com.intellij.execution.configurations.RunConfigurationOptions (not in
// kotlin-compiler): the stored options of a run configuration; the code adds none of its own.
package com.intellij.execution.configurations;

public class RunConfigurationOptions {
}
