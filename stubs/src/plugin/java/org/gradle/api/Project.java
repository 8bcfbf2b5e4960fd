// Stand-in for Gradle's org.gradle.api.Project (the Gradle API, which no registry serves as a library): the project
// that a Gradle model builder of the plug-in is handed inside a Gradle build; here only the type the builders name.
package org.gradle.api;

public interface Project {
}
