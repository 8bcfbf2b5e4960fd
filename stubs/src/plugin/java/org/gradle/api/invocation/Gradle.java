// Stand-in for Gradle's org.gradle.api.invocation.Gradle (the Gradle API, which no registry serves as a library): the running Gradle build, with its
// Gradle version. Only the members the plug-in's Gradle model builders call.
package org.gradle.api.invocation;

public interface Gradle {
    String getGradleVersion();
}
