// Stand-in for Gradle's org.gradle.api.plugins.PluginManager (the Gradle API, which no registry serves as a library): the plug-ins applied to a Gradle
// project, asked by id. Only the members the plug-in's Gradle model builders call.
package org.gradle.api.plugins;

public interface PluginManager {
    boolean hasPlugin(String id);
}
