// Stand-in for the Gradle plug-in's org.jetbrains.plugins.gradle.tooling.ModelBuilderService (not in kotlin-compiler):
// a builder of a model that the IDE asks a Gradle build for: whether it builds a model, the model, and the error
// message when building fails.
package org.jetbrains.plugins.gradle.tooling;

import org.gradle.api.Project;
import org.jetbrains.annotations.NotNull;

public interface ModelBuilderService {
    boolean canBuild(String modelName);

    Object buildAll(String modelName, Project project);

    @NotNull
    ErrorMessageBuilder getErrorMessageBuilder(@NotNull Project project, @NotNull Exception e);
}
