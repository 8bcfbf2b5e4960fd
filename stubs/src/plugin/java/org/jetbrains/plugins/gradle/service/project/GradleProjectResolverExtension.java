// Stand-in for the IntelliJ Gradle plug-in's org.jetbrains.plugins.gradle.service.project.GradleProjectResolverExtension
// (not served): one link of the chain that turns Gradle's models into project data.
package org.jetbrains.plugins.gradle.service.project;

import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.project.ModuleData;
import com.intellij.openapi.externalSystem.model.project.ProjectData;

import java.util.Set;

import org.gradle.tooling.model.idea.IdeaModule;
import org.gradle.tooling.model.idea.IdeaProject;
import org.jetbrains.annotations.NotNull;

public interface GradleProjectResolverExtension {
    void setProjectResolverContext(@NotNull ProjectResolverContext projectResolverContext);

    void setNext(@NotNull GradleProjectResolverExtension projectResolverExtension);

    @NotNull
    Set<Class> getExtraProjectModelClasses();

    @NotNull
    Set<Class> getToolingExtensionsClasses();

    void populateProjectExtraModels(@NotNull IdeaProject gradleProject, @NotNull DataNode<ProjectData> ideProject);

    void populateModuleExtraModels(@NotNull IdeaModule gradleModule, @NotNull DataNode<ModuleData> ideModule);
}
