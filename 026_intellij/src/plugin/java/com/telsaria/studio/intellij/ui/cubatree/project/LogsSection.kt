/*
 * Builds the Logs section of the project tree from an optional logback.xml node followed by one
 * node per existing log directory. getChildren calls getLogbackConfig once and getLogsDir for each
 * path from getLogPaths. Each helper returns null when the file, its VFS entry or its PSI element
 * is missing, and those nulls are dropped at the end. The section is built with LogsViewSettings,
 * so excluded files are shown.
 */
package com.telsaria.studio.intellij.ui.cubatree.project

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.backend.util.PlatformVersion
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.ui.cubatree.ModuleBasedSection
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.ide.projectView.impl.nodes.PsiFileNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiManager
import java.nio.file.Path
import java.nio.file.Paths

class LogsSection(project: Project, settings: ViewSettings) : ModuleBasedSection(
    project,
    CubaTreeBundle.message("Project.logs.name"),
    LogsViewSettings(settings),
    5,
    null,
    CubaIcons.Tree.Logging
) {

    /**
     * Shared by both helpers to turn virtual files into PSI directories and files.
     */
    private val psiManager: PsiManager = PsiManager.getInstance(project)
    private val studioProject = StudioProject.getInstance(project)

    /**
     * Both paths are added only when the project has a base path. With no base path the list is
     * empty, and at most the logback node appears. For example, base path /work/app gives
     * /work/app/deploy/app_home/logs first, then tomcatPath joined with logs.
     */
    private fun getLogPaths(): Collection<Path> {
        val logDirs = mutableListOf<Path>()
        //deploy/app_home/logs directory
        project?.basePath?.let { basePath ->
            logDirs.add(Paths.get(basePath).resolve(Paths.get("deploy", "app_home", "logs")))
            //tomcat logs directory
            logDirs.add(Paths.get(studioProject.tomcatPath, "/logs"))
        }
        return logDirs
    }

    override fun getChildren(): Collection<AbstractTreeNode<*>> {
        // The logback node is always placed first, even when it is null. The directory nodes
        // follow in getLogPaths order, and filterNotNull then removes any missing entries.
        val result = mutableListOf<AbstractTreeNode<*>?>(getLogbackConfig())
        result.addAll(getLogPaths().map { getLogsDir(it) })
        return result.filterNotNull()
    }

    private fun getLogsDir(path: Path): PsiDirectoryNode? {
        // With false as the second argument, VfsUtil does not refresh the file system first. A
        // directory the VFS does not yet know about gives no node.
        val logVirtualFiles = VfsUtil.findFile(path, false) ?: return null
        val logsPsiDirectory = psiManager.findDirectory(logVirtualFiles) ?: return null
        return LogPsiDirectoryNode(project, logsPsiDirectory, settings)
    }

    private fun getLogbackConfig(): PsiFileNode? {
        // The logback node is offered only on platform 7.2 or later. project must be non-null
        // here, or this line throws.
        if (!PlatformVersion.platform_7_2_plus(project!!)) return null
        // Resolves to etc/logback.xml under studioProject.path.
        val logbackVirtualFile = VfsUtil.findFile(
            Paths.get(studioProject.path, "etc/", "logback.xml"),
            false
        )
        if (logbackVirtualFile == null) return null
        val logbackPsiFile = psiManager.findFile(logbackVirtualFile) ?: return null
        return LogbackFileNode(project, logbackPsiFile, settings)
    }
}
