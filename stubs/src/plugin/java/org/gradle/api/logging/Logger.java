// Stand-in for Gradle's org.gradle.api.logging.Logger (the Gradle API, which no registry serves as a library): the logger of a Gradle project.
// Only the members the plug-in's Gradle model builders call.
package org.gradle.api.logging;

public interface Logger {
    void debug(String message);
}
