// Stand-in for Gradle's org.gradle.api.artifacts.repositories.PasswordCredentials (the Gradle API, which no registry serves as a library): the user
// name and password of a repository. Only the members the plug-in's Gradle model builders call.
package org.gradle.api.artifacts.repositories;

public interface PasswordCredentials {
    String getUsername();

    String getPassword();
}
