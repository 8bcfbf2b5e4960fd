/*
 * Runs during external project import over library dependency nodes. getCubaModules narrows them
 * to certain modules that depend on the com.telsaria.cuba group. importData then gives each such
 * module a JPA facet whose default provider name comes from CubaEclipseLinkProvider. Modules that
 * already have a facet of the JPA type are left as they are, so repeated imports add nothing.
 */
package com.telsaria.studio.intellij.jpa

import com.intellij.jpa.facet.JpaFacet
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.Key
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.LibraryDependencyData
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.externalSystem.service.project.manage.AbstractProjectDataService
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

class CubaExternalDataService : AbstractProjectDataService<LibraryDependencyData, Module>() {

    /**
     * Ties this service to library dependency nodes, so importData receives only those.
     */
    override fun getTargetDataKey(): Key<LibraryDependencyData> = ProjectKeys.LIBRARY_DEPENDENCY

    override fun importData(toImport: Collection<DataNode<LibraryDependencyData>>,
                            projectData: ProjectData?,
                            project: Project,
                            modelsProvider: IdeModifiableModelsProvider) {
        val facetType = JpaFacet.getJpaFacetType()
        val provider = CubaEclipseLinkProvider()
        for (module in getCubaModules(toImport, project, modelsProvider)) {
            val facetModel = modelsProvider.getModifiableFacetModel(module)
            // The lookup is by facet type id rather than by name, so a module with any existing
            // JPA facet is skipped and a reimport does not add a second one.
            if (facetModel.getFacetByType(facetType.id) == null) {
                val configuration = facetType.createDefaultConfiguration()
                configuration.defaultJPAProviderName = provider.providerName
                facetModel.addFacet(facetType.createFacet(module, facetType.defaultFacetName, configuration, null))
            }
        }
    }

    private fun getCubaModules(toImport: Collection<DataNode<LibraryDependencyData>>,
                               project: Project,
                               modelsProvider: IdeModifiableModelsProvider): List<Module> {
        // Keeps only dependencies in group com.telsaria.cuba and maps each one to its owner
        // module. Dependencies whose owner module is not found are dropped.
        return toImport.asSequence()
                .filter { it ->
                    it.data.target.groupId == "com.telsaria.cuba"
                }
                .mapNotNull {
                    modelsProvider.findIdeModule(it.data.ownerModule)
                }.filter {
                    // Keeps names ending in _main, minus those starting with app-web-toolkit. The
                    // distinct call is needed because a module with several com.telsaria.cuba
                    // dependencies appears once per dependency, and without it importData would
                    // visit that module repeatedly.
                    it.name.endsWith("_main") && !it.name.startsWith("app-web-toolkit")
                }.distinct()
                .toList()
    }

}
