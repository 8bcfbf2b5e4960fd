/*
 * Finds the permission config XML files of the project's main web module and wraps each one as a
 * SpecificPermissionConfig. Both helpers are fetched as project services when the loader is built,
 * and the companion serves the loader itself as a service.
 */
package com.telsaria.studio.backend.model.specificpermission

import com.telsaria.studio.backend.di.ServiceProvider
import com.telsaria.studio.backend.util.SearchHelper
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.telsaria.studio.backend.util.intellij.ModuleType
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

class SpecificPermissionsLoader(project: Project) {
    companion object : ServiceProvider<SpecificPermissionsLoader>(SpecificPermissionsLoader::class)

    private val searchHelper : SearchHelper = project.service()
    private val cubaModuleManager : CubaModuleManager = project.service()

    fun loadConfigs(): List<SpecificPermissionConfig> {
        /**
         * Only the main web module is searched; config files in other modules are not loaded here.
         */
        val module = cubaModuleManager.getModule(CubaModule.WEB, ModuleType.MAIN)
        /**
         * The files are looked up by the cuba.permissionConfig property, and each result is
         * wrapped through SpecificPermissionConfig.create.
         */
        return searchHelper.findXmlConfigFiles(module, "cuba.permissionConfig", true)
                .map { SpecificPermissionConfig.create(it) }
    }
}
