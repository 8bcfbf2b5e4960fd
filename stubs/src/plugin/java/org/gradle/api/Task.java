// Stand-in for Gradle's org.gradle.api.Task (the Gradle API, which no registry serves as a library): a task of a Gradle project, with its name and
// its properties read by name. Only the members the plug-in's Gradle model builders call.
package org.gradle.api;

public interface Task {
    String getName();

    boolean hasProperty(String propertyName);

    Object property(String propertyName);
}
