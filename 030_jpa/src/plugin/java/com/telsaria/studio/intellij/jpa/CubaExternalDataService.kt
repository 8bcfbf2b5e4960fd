/*
 * Adds a JPA facet to modules that depend on a library with group id "com.telsaria.cuba", using
 * dependency nodes from an external-system import. importData gets the matching modules from
 * getCubaModules. It then gives each module that has no JPA-type facet yet a default configuration
 * whose provider name comes from CubaEclipseLinkProvider. All changes go through the modifiable
 * facet model of the models provider.
 */
package com.telsaria.studio.intellij.jpa

import com.intellij.jpa.facet.JpaFacet
import com.intellij.jpa.facet.JpaFacetConfiguration
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.Key
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.LibraryDependencyData
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.externalSystem.service.project.manage.AbstractProjectDataService
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

class CubaExternalDataService: AbstractProjectDataService<LibraryDependencyData, Module>() {

  /**
   * Binds this service to library dependency nodes, so importData receives only those.
   */
  override fun getTargetDataKey(): Key<LibraryDependencyData> = ProjectKeys.LIBRARY_DEPENDENCY

  override fun importData(toImport: Collection<DataNode<LibraryDependencyData>>,
                          projectData: ProjectData?,
                          project: Project,
                          modelsProvider: IdeModifiableModelsProvider) {
    val facetType = JpaFacet.getJpaFacetType()
    val provider = CubaEclipseLinkProvider()

    for(module: Module in getCubaModules(toImport, project, modelsProvider)) {
      val model = modelsProvider.getModifiableFacetModel(module)
      // An existing facet of the JPA type is left as it is, whatever its name, so repeated imports
      // never add a second one.
      if (model.getFacetByType(facetType.id) != null) continue

      val configuration = facetType.createDefaultConfiguration() as JpaFacetConfiguration
      configuration.defaultJPAProviderName = provider.providerName

      model.addFacet(facetType.createFacet(module, facetType.getDefaultFacetName(), configuration, null))
    }
  }

  /**
   * Filters in three passes: by library group, then to IDE modules, then by name. Example:
   * matching nodes owned by "app_main", "app_main" and "app-web-toolkit_main" yield one
   * "app_main", because distinct drops the duplicate that a module with several matching libraries
   * produces.
   */
  private fun getCubaModules(toImport: Collection<DataNode<LibraryDependencyData>>,
                             project: Project, modelsProvider: IdeModifiableModelsProvider
  ): List<Module> {
    val allCubaNodes = ArrayList<DataNode<LibraryDependencyData>>()
    for(node in toImport) {
      val target = node.data.target
      if (target.groupId == "com.telsaria.cuba") allCubaNodes.add(node)
    }

    val allModules = ArrayList<Module>()
    for(node in allCubaNodes) {
      // Nodes whose owner module has no IDE module are dropped without notice.
      val module = modelsProvider.findIdeModule(node.data.ownerModule)
      if (module != null) allModules.add(module)
    }

    val cubaModules = ArrayList<Module>()
    for(module in allModules) {
      val name = module.name
      if (name.endsWith("_main") && !name.startsWith("app-web-toolkit")) {
        cubaModules.add(module)
      }
    }
    return cubaModules.distinct()
  }

}
