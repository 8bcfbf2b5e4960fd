// Stand-in for Gradle's org.gradle.api.tasks.TaskContainer (the Gradle API, which no registry serves as a library): the tasks of a Gradle project, a
// set of Task also looked up by name. Only what the plug-in's Gradle model builders use.
package org.gradle.api.tasks;

import java.util.Set;

import org.gradle.api.Task;

public interface TaskContainer extends Set<Task> {
    Task findByName(String name);
}
