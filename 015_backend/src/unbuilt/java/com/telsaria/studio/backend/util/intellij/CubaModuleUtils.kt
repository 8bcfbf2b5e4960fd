/*
 * Extension helpers that map IntelliJ modules and projects onto CubaModule values and find or
 * create test folders. Project.cubaModules walks every module from CubaModuleManager and keeps
 * only those resolving to a CubaModule.
 */
package com.telsaria.studio.backend.util.intellij

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

val Module.cubaModule: CubaModule?
    get() = CubaModule.fromModule(this)

/**
 * Yields null when no root module exists or it has no content roots; otherwise takes the first
 * content root and creates its "test" child only if absent.
 */
fun CubaModule.createTestSourcesRootIfMissing(project: Project): VirtualFile? =
    this.getRootModule(project)
            ?.let { module -> ModuleRootManager.getInstance(module).contentRoots.firstOrNull() }
            ?.let { root -> VfsUtil.createDirectoryIfMissing(root, "test") }

fun Module.isTest() =
    this.let { module ->
        ModuleRootManager
            .getInstance(module)
            .contentEntries
            .any {
                it.url.isTestFolderPath()
            }
    }

/**
 * Only the last path segment counts, so ".../src/test" matches while ".../test/java" or a trailing
 * slash (empty last segment) does not.
 */
private fun String.isTestFolderPath() =
    this.split("/").last() == "test"

val WebXmlCubaModules = setOf(CubaModule.CORE, CubaModule.PORTAL, CubaModule.WEB)

/**
 * Modules with no CubaModule are dropped, and duplicates collapse in the set.
 */
val Project.cubaModules: Set<CubaModule>
    get() =
        this.let(CubaModuleManager::getInstance)
            .modules
            .mapNotNull { it.cubaModule }
            .toSet()
