/*
 * Pushes IDE-side changes into a running Tomcat deployment. It copies or deletes single files,
 * copies compiled output directories, and signals the running application to drop caches by
 * creating empty trigger files. Each cache-clearing method derives one or more application context
 * names from the project's module prefix and passes them to createTriggerFile, which picks a
 * platform-version-dependent location. Progress goes to the HotDeployLog message-bus topic, and
 * through consoleLog also to an IDE notification. Callers get the per-project instance through
 * getInstance.
 */
package com.telsaria.studio.intellij.hotdeploy

import com.telsaria.studio.backend.events.ExceptionEvent
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.backend.polymer.FrontDesignHelper
import com.telsaria.studio.backend.util.PlatformVersion
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import org.apache.commons.io.FileUtils
import java.io.File
import java.io.IOException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes

class HotDeployService(private val project: Project) {
    /**
     * Resolved once at construction; tomcatPath, modulePrefix and frontProject are read from it
     * again on every call.
     */
    private val studioProject = StudioProject.getInstance(project)

    fun addRootHotDeployLogMessage(initiatorFiles: Set<Path>, timeHotDeployProcess: Long) {
        // For example, the files A.java and b.xml with 120 ms give "A.java, b.xml [120 ms]".
        val rootLogMessage = initiatorFiles.joinToString(", ", transform = { it.fileName.toString() })
        val hotDeployLog = project.messageBus.syncPublisher<HotDeployLog>(HotDeployLog.TOPIC)
        hotDeployLog.addInitiatorHotDeployLogMessage("$rootLogMessage [$timeHotDeployProcess ms]")
    }

    /**
     * Every message goes both to the HotDeployLog topic and to an information notification.
     */
    private fun consoleLog(description: String) {
        // Console
        val publisher = project.messageBus.syncPublisher<HotDeployLog>(HotDeployLog.TOPIC)
        publisher.addHotDeployLogMessage(description)
        // Notification Manager
        CubaNotificationsManager.showNotification("Hot deploy", description, NotificationType.INFORMATION, project, false)
    }

    /**
     * The !! throws a NullPointerException for a project without a base path; the result is only
     * used to shorten paths in messages.
     */
    private fun getProjectRoot(): Path = Paths.get(project.basePath!!)

    /**
     * A getter, so a changed prefix is picked up on the next trigger.
     */
    private val modulePrefix: String
        get() = studioProject.modulePrefix

    fun clearMessagesCache() {
        try {
            // Like every trigger method here, a failure is only logged as a warning and never
            // reaches the caller.
            createTriggerFile(appName = modulePrefix, fileName = "cuba_Messages.clearCache")
        } catch (e: Exception) {
            log.warn("Unable to clear messages cache: $e")
        }
    }

    /**
     *
     * @param appName tomcat context name
     * @param fileTemplate format string with a placeholder for the class name
     */
    fun reloadClass(classFqn: String, appName: String, fileTemplate: String) {
        // For example, the template "%s.reload" with "com.x.Foo" gives the trigger name
        // "com.x.Foo.reload".
        val fileName = String.format(fileTemplate, classFqn)
        try {
            createTriggerFile(appName = appName, fileName = fileName)
        } catch (e: Exception) {
            log.warn("Unable to clear JavaClass cache: $e")
        }
    }

    /**
     * @param module module whose application contexts get the reset trigger
     */
    fun clearViewRepository(module: CubaModule) {
        val appNames = ArrayList<String>()

        // With prefix "app", GLOBAL targets both "app" and "app-core". Modules not listed add no
        // names, so the loop below does nothing.
        if (module == CubaModule.GLOBAL) {
            appNames.add(modulePrefix)
            appNames.add("$modulePrefix-core")
        } else if (module == CubaModule.CORE) {
            appNames.add("$modulePrefix-core")
        } else if (module == CubaModule.GUI || module == CubaModule.WEB) {
            appNames.add(modulePrefix)
        }

        for (appName in appNames) {
            // The try is per application, so a failure for one context still lets the others get
            // their trigger.
            try {
                createTriggerFile(appName = appName, fileName = "cuba_ViewRepository.reset")
            } catch (e: Exception) {
                log.warn("Unable to clear ViewRepository: $e")
            }
        }
    }

    fun clearScreenConfigCache() {
        try {
            createTriggerFile(appName = modulePrefix, fileName = "cuba_WindowConfig.reset")
        } catch (e: Exception) {
            log.warn("Unable to clear WindowConfig cache: $e")
        }
    }

    fun clearMenuConfigCache() {
        try {
            createTriggerFile(appName = modulePrefix, fileName = "cuba_MenuConfig.reset")
        } catch (e: Exception) {
            log.warn("Unable to clear MenuConfig cache: $e")
        }
    }

    fun clearPortalViewsCache() {
        try {
            // The portal context is the prefix, a dash and the portal module name.
            createTriggerFile(
                    appName = "$modulePrefix-${CubaModule.PORTAL.moduleName}",
                    fileName = "cuba_ThymeleafViewsCacheInvalidation.clearViewsCache")
        } catch (e: Exception) {
            log.warn("Unable to clear Thymeleaf views cache: $e")
        }
    }

    /**
     * Copies the shell file of an unbundled front project to the deployed web application.
     *
     * @param dstDir  web module output directory
     * @param tomcatPath tomcat deploy dir
     */
    fun deployUnbundledPolymerShell(dstDir: Path, tomcatPath: Path) {
        val frontProject = studioProject.frontProject
        val clientDir = frontProject?.descriptor?.shell
        // No front project, descriptor or shell path means nothing to deploy, and no message is
        // shown.
        if (clientDir.isNullOrEmpty()) {
            return
        }

        // The shell path from the descriptor is relative to the front source directory.
        val clientDirAbsolutePath = FrontDesignHelper.getFrontSrcDirectoryPath(project).resolve(clientDir)
        // Only the shell's file name is kept under dstDir. If dstDir is absolute, Path.resolve
        // returns it unchanged, so tomcatPath only applies to a relative dstDir.
        try {
            // Copy the shell file into the deployed web application
            Files.copy(clientDirAbsolutePath, tomcatPath.resolve(Paths.get(dstDir.toString(), File(clientDir).name)), StandardCopyOption.REPLACE_EXISTING)
        } catch (e: IOException) {
            // The exception itself is dropped; only this console message reports the failure.
            consoleLog("Unable to deploy unbundled polymer shell")
        }
    }

    fun hotDeployFile(dstDir: Path, srcFile: Path, target: Path) {
        val projectRoot = getProjectRoot()
        // Logged before copying, so the message appears even when the copy then fails.
        consoleLog("${srcFile.fileName} -> ${projectRoot.relativize(dstDir)}")
        try {
            // Copy file to the target module directory in the tomcat attached to the Intellij Idea
            Files.createDirectories(target.parent)
            Files.copy(srcFile, target, StandardCopyOption.REPLACE_EXISTING)

            // Grants write access to all users. A false result only produces a notice, because the
            // copy has already succeeded.
            if (!target.toFile().setWritable(true, false)) {
                consoleLog("${projectRoot.relativize(target)} is read only")
            }

            log.debug("Copied file $srcFile to $target")
        } catch (e: IOException) {
            // The failure is posted as a project event instead of being thrown.
            ExceptionEvent(this, e, false, true).post(project)
        }
    }

    /**
     * @param dstDir tomcat deploy dir
     */
    fun deleteFile(dstDir: Path, target: Path) {
        // For example, dstDir /t/app and target /t/app/x/y.xml give x/y.xml.
        val relativePath = dstDir.relativize(target)
        consoleLog("removing $relativePath from ${getProjectRoot().relativize(dstDir)}")
        try {
            // forceDelete also removes a directory together with its contents.
            FileUtils.forceDelete(target.toFile())
        } catch (e: IOException) {
            ExceptionEvent(this, e, false, true).post(project)
        }
    }

    private fun createTriggerFile(appName: String, fileName: String) {
        try {
            val webInfPath = if (PlatformVersion.platform_7_2_plus(project)) {
                Paths.get(studioProject.tomcatPath, "..", "app_home", appName, "temp", "triggers", fileName)
            } else {
                Paths.get(studioProject.tomcatPath, "temp", appName, "triggers", fileName)
            }

            if (!Files.exists(webInfPath)) {
                Files.createDirectories(webInfPath.parent)
                Files.createFile(webInfPath)
            }
            log.debug("Created trigger: $webInfPath")
        } catch (ignore: FileAlreadyExistsException) {
        }
    }

    /**
     * @param compiledDirs     compiler output dirs
     * @param compilationInput root change file set
     */
    fun deployCompiled(compiledDirs: Map<Path, Collection<Path>>, compilationInput: Set<Path>) {
        // Each compiler output directory maps to the deploy directories it is copied into.
        for ((src, targets) in compiledDirs) {
            val srcFile = src.toFile()
            // Output directories that do not exist yet are skipped entirely.
            if (!srcFile.exists()) {
                continue
            }

            for (dst in targets) {
                val dstFile = dst.toFile()
                if (!dstFile.exists()) {
                    dstFile.mkdirs()
                }
                // copyDirectory merges into the target and overwrites existing files; stale files
                // there are not removed.
                FileUtils.copyDirectory(srcFile, dstFile)
                log.debug("Copied compiled files from $src to $dst")
            }

            // With no targets nothing was copied, so the listing below is skipped.
            if (targets.isEmpty()) {
                continue
            }

            val relativeClassFiles = ArrayList<String>()
            // The walk uses no options, so symbolic links are not followed, and it has no depth
            // limit. Only regular files are collected, relative to src, and unreadable entries are
            // skipped instead of stopping the walk.
            Files.walkFileTree(src, emptySet(), Integer.MAX_VALUE, object : FileVisitor<Path> {
                override fun visitFile(file: Path?, attrs: BasicFileAttributes?): FileVisitResult {
                    if (file != null) {
                        val relativeClassFile = src.relativize(file)
                        relativeClassFiles.add(relativeClassFile.toString())
                    }
                    return FileVisitResult.CONTINUE
                }

                override fun postVisitDirectory(dir: Path?, exc: IOException?): FileVisitResult {
                    return FileVisitResult.CONTINUE
                }

                override fun visitFileFailed(file: Path?, exc: IOException?): FileVisitResult {
                    return FileVisitResult.CONTINUE
                }

                override fun preVisitDirectory(dir: Path?, attrs: BasicFileAttributes?): FileVisitResult {
                    return FileVisitResult.CONTINUE
                }

            })

            // The collected list is only used for this debug line.
            log.debug("List of compiled files: ${relativeClassFiles.joinToString()}")
        }
        // An empty input set skips the console summary, even when directories were copied.
        if (compilationInput.isEmpty()) {
            return
        }

        // Message in console
        val hotDeployLog = project.messageBus.syncPublisher<HotDeployLog>(HotDeployLog.TOPIC)
        // A header line is published first; each input path then goes through consoleLog, so each
        // path also raises its own notification.
        hotDeployLog.addRootHotDeployLogMessage("Compiled files:")
        for (path in compilationInput) {
            consoleLog("$path")
        }
    }

    companion object {
        /**
         * A single logger is shared by all instances.
         */
        private val log = Logger.getInstance(HotDeployService::class.java)

        @JvmStatic
        fun getInstance(project: Project): HotDeployService = project.service<HotDeployService>()
    }
}
