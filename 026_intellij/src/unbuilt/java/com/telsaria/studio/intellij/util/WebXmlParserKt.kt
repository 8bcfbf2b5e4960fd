/*
 * Finds the web.xml of the application context whose module is of a given CubaModule type, and
 * wraps it in a WebXmlParser. findAppContext walks the contexts from ApplicationContextService,
 * skips those without a web.xml, maps each file to its project module and stops at the first
 * match. findPsiFile separately resolves a filesystem path to an XmlFile.
 */
@file:JvmName("WebXmlParserKt")

package com.telsaria.studio.intellij.util

import com.telsaria.studio.backend.metadata.context.ApplicationContext
import com.telsaria.studio.backend.metadata.context.ApplicationContextService
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile

import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

internal fun findPsiFile(project: Project, nioPath: Path): PsiFile? {
    // Yields null if the path is not in the virtual file system, has no PSI file, or is not XML.
    return VirtualFileManager.getInstance().findFileByNioPath(nioPath)?.let { PsiManager.getInstance(project).findFile(it) }
            as? XmlFile
}

fun CubaModule.getWebXml(project: Project): XmlFile? {
    return findAppContext(project, this)?.webXml
}

private fun findAppContext(
    project: Project,
    moduleType: CubaModule
): ApplicationContext? {

    // Carries the match out of the callback, and stays empty when no context matches.
    val result = AtomicReference<ApplicationContext>()
    val projectFileIndex = ProjectRootManager.getInstance(project).fileIndex
    ApplicationContextService.getInstance(project).processContexts { ctx ->
        val webXml = ctx.webXml
        if (webXml == null) {
            // Returning true moves on to the next context.
            true
        } else {
            // The module can be null when the file is outside every module.
            val module = projectFileIndex.getModuleForFile(webXml.virtualFile)
            if (CubaModuleManager.getInstance(project).checkModuleType(module, moduleType)) {
                result.set(ctx)
                // Returning false ends the walk, so the first matching context wins.
                false
            } else {
                true
            }
        }
    }
    return result.get()
}

fun CubaModule.webXmlParser(project: Project): WebXmlParser? {
    return getWebXml(project)?.let { WebXmlParser(it) }
}
