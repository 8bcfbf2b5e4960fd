// Stand-in for Gradle's org.gradle.api.artifacts.DependencySet (the Gradle API, which no registry serves as a library): the dependencies declared in
// a configuration, a set of Dependency. Only what the plug-in's Gradle model builders use (iteration and stream).
package org.gradle.api.artifacts;

import java.util.Set;

public interface DependencySet extends Set<Dependency> {
}
