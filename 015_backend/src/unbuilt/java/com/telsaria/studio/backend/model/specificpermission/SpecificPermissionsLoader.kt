/*
 * Finds the XML files registered under the cuba.permissionConfig key in the main web module and
 * turns each one into a SpecificPermissionConfig. Both helper services are resolved once, at
 * construction.
 */
package com.telsaria.studio.backend.model.specificpermission

import com.telsaria.studio.backend.util.SearchHelper
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.telsaria.studio.backend.util.intellij.ModuleType
import com.intellij.openapi.project.Project

class SpecificPermissionsLoader(project: Project) {

    /**
     * The !! makes construction fail with a NullPointerException if the project lacks this
     * service.
     */
    private val searchHelper = project.getService(SearchHelper::class.java)!!
    private val cubaModuleManager = project.getService(CubaModuleManager::class.java)!!

    fun loadConfigs(): List<SpecificPermissionConfig> {
        val webModule = cubaModuleManager.getModule(CubaModule.WEB, ModuleType.MAIN)

        // The result holds one config per file found, in search order. No matches give an empty
        // list.
        return searchHelper.findXmlConfigFiles(webModule, CUBA_PERMISSION_CONFIG, true).map {
            SpecificPermissionConfig.create(it)
        }
    }

    companion object {
        private const val CUBA_PERMISSION_CONFIG = "cuba.permissionConfig"
    }
}
