/*
 * Gradle import extension that asks the tooling API for two extra models, CubaModel for the whole
 * project and DbArtifactModel per module. Each model found is attached to the IDE data tree as a
 * child node under CubaProjectData.KEY. The project node always gets such a child, even when no
 * CubaModel came back, while a module node gets one only when its DbArtifactModel exists. Each
 * populate method then passes the same nodes on along the resolver chain.
 */
package com.telsaria.studio.intellij.project.resolve;

import com.google.common.collect.Sets;
import com.telsaria.studio.intellij.project.resolve.model.CubaModel;
import com.telsaria.studio.intellij.project.resolve.model.DbArtifactModel;
import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.project.ModuleData;
import com.intellij.openapi.externalSystem.model.project.ProjectData;

import java.util.Set;

import org.gradle.tooling.model.idea.IdeaModule;
import org.gradle.tooling.model.idea.IdeaProject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.gradle.service.project.AbstractProjectResolverExtension;

public class CubaProjectResolverExtension extends AbstractProjectResolverExtension {

    /**
     * Both sets name the same two classes: here they are the models to fetch, and below they are
     * the classes whose code must be on the Gradle-side classpath that builds them.
     */
    @NotNull
    @Override
    public Set<Class> getExtraProjectModelClasses() {
        return Sets.newHashSet(CubaModel.class, DbArtifactModel.class);
    }

    @NotNull
    @Override
    public Set<Class> getToolingExtensionsClasses() {
        return Sets.newHashSet(CubaModel.class, DbArtifactModel.class);
    }

    @Override
    public void populateProjectExtraModels(@NotNull IdeaProject gradleProject,
                                           @NotNull DataNode<ProjectData> ideProject) {
        CubaProjectData data = new CubaProjectData();
        // The owner is copied from the project data so that the new child node belongs to the same
        // external system as its parent.
        data.setOwner(ideProject.getData().getOwner());

        // This is null when the Gradle side built no CubaModel, and the data then carries only its
        // owner.
        CubaModel cubaModel = resolverCtx.getExtraProject(CubaModel.class);
        if (cubaModel != null) {
            data.setCubaModel(cubaModel);
        }

        ideProject.createChild(CubaProjectData.KEY, data);
        // Delegating keeps the rest of the resolver chain running; without it the other extensions
        // would add nothing for this project.
        nextResolver.populateProjectExtraModels(gradleProject, ideProject);
    }

    @Override
    public void populateModuleExtraModels(@NotNull IdeaModule gradleModule,
                                          @NotNull DataNode<ModuleData> ideModule) {
        DbArtifactModel databaseArtifactModel =
                resolverCtx.getExtraProject(gradleModule, DbArtifactModel.class);
        if (databaseArtifactModel != null) {
            CubaProjectData data = new CubaProjectData();
            data.setOwner(ideModule.getData().getOwner());
            data.setDbArtifactModel(databaseArtifactModel);

            ideModule.createChild(CubaProjectData.KEY, data);
            nextResolver.populateModuleExtraModels(gradleModule, ideModule);
        } else {
            // Without a DbArtifactModel no node is added and the superclass does the delegation
            // instead.
            super.populateModuleExtraModels(gradleModule, ideModule);
        }
    }
}
