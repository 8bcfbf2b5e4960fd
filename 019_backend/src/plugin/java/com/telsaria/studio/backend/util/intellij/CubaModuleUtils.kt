/*
 * Maps IntelliJ modules and projects onto CubaModule values: a module resolves through
 * CubaModule.fromModule, and a project collects the values of every module CubaModuleManager
 * lists, dropping modules without one.
 */
package com.telsaria.studio.backend.util.intellij

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

val com.intellij.openapi.module.Module.cubaModule: CubaModule?
    get() = CubaModule.fromModule(this)

/**
 * Returns null when the root module or its first content root is missing, otherwise the existing
 * or new "test" directory under that root.
 */
fun CubaModule.createTestSourcesRootIfMissing(project: Project): VirtualFile? {
    val rootModule = getRootModule(project)
            ?: return null

    val contentRoot = ModuleRootManager.getInstance(rootModule)
            .contentRoots
            .firstOrNull()
            ?: return null

    return VfsUtil.createDirectoryIfMissing(contentRoot, "test")
}

fun com.intellij.openapi.module.Module.isTest(): Boolean {
    return ModuleRootManager.getInstance(this)
            .contentEntries.any {
                isTestFolderPath(it.url)
            }
}

/**
 * Only the last "/" segment is compared, so ".../core/test" matches while ".../test/java" and a
 * url ending in "/" do not.
 */
private fun isTestFolderPath(path: String) = path.split("/").last() == "test"

private val WebXmlCubaModules = setOf(CubaModule.CORE, CubaModule.PORTAL, CubaModule.WEB)

val webXmlCubaModules: Set<CubaModule> get() = WebXmlCubaModules

val Project.cubaModules: Set<CubaModule>
    get() {
        return CubaModuleManager.getInstance(this)
                .modules
                .mapNotNull { it.cubaModule }
                .toSet()
    }
