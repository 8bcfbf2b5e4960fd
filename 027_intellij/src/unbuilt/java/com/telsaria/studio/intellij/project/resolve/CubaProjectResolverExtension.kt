/*
 * Gradle import extension that requests two extra tooling models and stores them as
 * CubaProjectData nodes in the imported project tree. The project-wide CubaModel goes on the
 * project node. A DbArtifactModel goes on each module node for which Gradle returned one. After
 * adding its node, each populate method hands control to the next resolver in the chain.
 */
package com.telsaria.studio.intellij.project.resolve

import com.google.common.collect.Sets
import com.telsaria.studio.intellij.project.resolve.model.CubaModel
import com.telsaria.studio.intellij.project.resolve.model.DbArtifactModel
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.model.project.ProjectData
import org.gradle.tooling.model.idea.IdeaModule
import org.gradle.tooling.model.idea.IdeaProject
import org.jetbrains.plugins.gradle.service.project.AbstractProjectResolverExtension

class CubaProjectResolverExtension : AbstractProjectResolverExtension() {

    /**
     * The extra model classes are the ones resolverCtx.getExtraProject can return below.
     */
    override fun getExtraProjectModelClasses(): Set<Class<*>> {
        return Sets.newHashSet<Class<*>>(CubaModel::class.java, DbArtifactModel::class.java)
    }

    override fun getToolingExtensionsClasses(): Set<Class<*>> {
        return Sets.newHashSet<Class<*>>(CubaModel::class.java, DbArtifactModel::class.java)
    }

    override fun populateProjectExtraModels(gradleProject: IdeaProject, ideProject: DataNode<ProjectData>) {
        // A project node is always created. When no CubaModel was resolved, it carries only the
        // owner.
        val projectData = CubaProjectData()
        projectData.owner = ideProject.data.owner

        val cubaModelData = resolverCtx.getExtraProject(CubaModel::class.java)
        if (cubaModelData != null) {
            projectData.setCubaModel(cubaModelData)
        }
        ideProject.createChild(CubaProjectData.KEY, projectData)
        nextResolver.populateProjectExtraModels(gradleProject, ideProject)
    }

    override fun populateModuleExtraModels(gradleModule: IdeaModule, ideModule: DataNode<ModuleData>) {
        // The model is looked up per Gradle module, so each module can differ.
        val dbArtifactModel = resolverCtx.getExtraProject(gradleModule, DbArtifactModel::class.java)
        if (dbArtifactModel != null) {
            val moduleData = CubaProjectData()
            moduleData.owner = ideModule.data.owner

            moduleData.setDbArtifactModel(dbArtifactModel)
            ideModule.createChild(CubaProjectData.KEY, moduleData)

            // Continues the chain only after the module node has been added.
            nextResolver.populateModuleExtraModels(gradleModule, ideModule)
        } else {
            // Modules without a db artifact model get no node and fall back to the base class
            // behaviour.
            super.populateModuleExtraModels(gradleModule, ideModule)
        }
    }
}
