// Stand-in for the IntelliJ Gradle plug-in's org.jetbrains.plugins.gradle.service.project.AbstractProjectResolverExtension
// (not served): a resolver link that holds its context and the next link, asks for no extra models,
// and hands each population on to the next link.
package org.jetbrains.plugins.gradle.service.project;

import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.project.ModuleData;
import com.intellij.openapi.externalSystem.model.project.ProjectData;

import java.util.Collections;
import java.util.Set;

import org.gradle.tooling.model.idea.IdeaModule;
import org.gradle.tooling.model.idea.IdeaProject;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractProjectResolverExtension implements GradleProjectResolverExtension {
    protected ProjectResolverContext resolverCtx;
    protected GradleProjectResolverExtension nextResolver;

    @Override
    public void setProjectResolverContext(@NotNull ProjectResolverContext projectResolverContext) {
        resolverCtx = projectResolverContext;
    }

    @Override
    public void setNext(@NotNull GradleProjectResolverExtension next) {
        nextResolver = next;
    }

    @NotNull
    @Override
    public Set<Class> getExtraProjectModelClasses() {
        return Collections.emptySet();
    }

    @NotNull
    @Override
    public Set<Class> getToolingExtensionsClasses() {
        return Collections.emptySet();
    }

    @Override
    public void populateProjectExtraModels(@NotNull IdeaProject gradleProject, @NotNull DataNode<ProjectData> ideProject) {
        if (nextResolver != null) {
            nextResolver.populateProjectExtraModels(gradleProject, ideProject);
        }
    }

    @Override
    public void populateModuleExtraModels(@NotNull IdeaModule gradleModule, @NotNull DataNode<ModuleData> ideModule) {
        if (nextResolver != null) {
            nextResolver.populateModuleExtraModels(gradleModule, ideModule);
        }
    }
}
