// Stand-in for the IntelliJ Gradle plug-in's org.jetbrains.plugins.gradle.service.project.ProjectResolverContext
// (not served): the extra models Gradle built for the project and its modules, by model class.
package org.jetbrains.plugins.gradle.service.project;

import org.gradle.tooling.model.idea.IdeaModule;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ProjectResolverContext {
    @Nullable
    <T> T getExtraProject(@NotNull Class<T> modelClazz);

    @Nullable
    <T> T getExtraProject(@Nullable IdeaModule module, @NotNull Class<T> modelClazz);
}
