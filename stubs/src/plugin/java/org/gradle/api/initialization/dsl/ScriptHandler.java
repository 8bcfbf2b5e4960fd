// Stand-in for Gradle's org.gradle.api.initialization.dsl.ScriptHandler (the Gradle API, which no registry serves as a library): the buildscript block
// of a Gradle project, with its own configurations (its classpath). Only the members the plug-in's model builders call.
package org.gradle.api.initialization.dsl;

import org.gradle.api.artifacts.ConfigurationContainer;

public interface ScriptHandler {
    ConfigurationContainer getConfigurations();
}
