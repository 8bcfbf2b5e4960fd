/*
 * Turns a batch of changed source paths into one HotDeployTask of copies, deletions, cache clears
 * and class reloads. collect passes each changed path to processPath. processPath matches the path
 * against the source/output directory pairs and hands it to deleteFile or deployFile. deployFile
 * searches for files that reference the changed classes and sends them back through processPath as
 * content changes. processedTargets, filesToCompile and pathsToCompile are per-instance state that
 * collect never resets, so a second collect on the same instance carries earlier targets over.
 */
package com.telsaria.studio.intellij.hotdeploy

import kotlin.Pair
import com.telsaria.studio.backend.config.PluginProjectConfig
import com.telsaria.studio.backend.metadata.view.CubaViews
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.model.ViewConfig
import com.telsaria.studio.backend.pm.HotDeployDirectoriesHelper
import com.telsaria.studio.backend.polymer.FrontDesignHelper
import com.telsaria.studio.backend.util.JavaPersistence
import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.backend.util.PlatformVersion
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.intellij.hotdeploy.compile.CubaHotDeployCompiler
import com.telsaria.studio.intellij.hotdeploy.compile.HotDeployCompilerService
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Condition
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiClassOwner
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.psi.xml.XmlFile
import com.intellij.util.AdapterProcessor
import com.intellij.util.CommonProcessors
import com.intellij.util.FilteringProcessor
import com.intellij.util.Function
import com.intellij.util.containers.FactoryMap
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.ArrayList
import java.util.EnumSet
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.TreeSet
import java.util.regex.Pattern

/**
 * Each pair in directories is (source root, output directory). searchScope limits the search for
 * dependent classes.
 */
class HotDeployCollector(private val project: Project,
                         private val directories: List<Pair<Path, Path>>,
                         private val tomcatPath: Path,
                         private val searchScope: GlobalSearchScope) {

    companion object {
        private val log = Logger.getInstance(HotDeployCollector::class.java)
        /**
         * matches() must cover the whole file name. For example, messages.properties and
         * messages_ru.properties match, but mymessages.properties does not.
         */
        private val MP_PATTERN = Pattern.compile("messages.*\\.properties")
    }

    /**
     * Read from studioProject on every access rather than cached.
     */
    private val modulePrefix: String
        get() = studioProject.getModulePrefix()

    private val studioProject = StudioProject.getInstance(project)

    private val hotDeployCompilerService = HotDeployCompilerService.getInstance(project)

    private val hotDeployDirectoriesHelper = HotDeployDirectoriesHelper.getInstance(project)

    /**
     * Destination files already handled by this collector. When dependents refer back to each
     * other, the early return on a repeated target ends the recursion.
     */
    private val processedTargets = HashSet<Path>()

    /**
     * FactoryMap creates an empty list on the first lookup, so the !! in deployFile cannot fail. A
     * file matched under several roots gets one entry listing every destination.
     */
    private val filesToCompile = FactoryMap.create<PsiClassOwner, MutableList<Path>> {
        ArrayList<Path>(3)
    }

    /**
     * Relative paths of batch-compiled files, kept sorted and without duplicates.
     */
    private val pathsToCompile = TreeSet<Path>()

    fun collect(hotDeployFiles: Map<Path, Set<HotDeployer.EventType>>): HotDeployTask {
        val task = HotDeployTask(tomcatPath)

        // Holds only the paths passed in, not the dependents found later, in the map's iteration
        // order.
        task.setInitiatorFiles(LinkedHashSet(hotDeployFiles.keys))

        for ((key, value) in hotDeployFiles) {
            processPath(task, key, value)
        }

        // Runs after every path and dependent has been processed, so a single compiler call covers
        // the whole batch.
        task.setCompileResult(hotDeployCompilerService.compile(
                filesToCompile.map { (classOwner, dstDirs) ->
                    classOwner to dstDirs
                }))

        task.setCompilationInput(pathsToCompile.toSet())

        return task
    }

    private fun processPath(task: HotDeployTask, path: Path, types: Set<HotDeployer.EventType>) {
        log.debug("Process path to hot deploy: File - ${path.fileName}; Types - $types")

        // A path under several roots is handled once per matching root. Delete wins over create,
        // and create wins over content change. For example, {FILE_CREATE, FILE_CONTENT_CHANGE} is
        // deployed as FILE_CREATE, and a set with none of the three is ignored.
        directories.forEach { pair ->
            val root = pair.first
            val outputDir = pair.second
            if (path.startsWith(root)) {
                if (types.contains(HotDeployer.EventType.FILE_DELETE)) {
                    val fileInRoot = root.relativize(path)
                    deleteFile(task, outputDir, fileInRoot)
                } else if (types.contains(HotDeployer.EventType.FILE_CREATE)) {
                    val fileInRoot = root.relativize(path)
                    deployFile(task, root, outputDir, fileInRoot, HotDeployer.EventType.FILE_CREATE)
                } else if (types.contains(HotDeployer.EventType.FILE_CONTENT_CHANGE)) {
                    val fileInRoot = root.relativize(path)
                    deployFile(task, root, outputDir, fileInRoot, HotDeployer.EventType.FILE_CONTENT_CHANGE)
                }
            }
        }
    }

    private fun deployFile(task: HotDeployTask,
                           srcDir: Path,
                           dstDir: Path,
                           relativeFile: Path,
                           type: HotDeployer.EventType) {
        log.debug("Deploy file: $relativeFile")

        // Throws if the surrounding progress was canceled, which lets a long dependency walk stop
        // early.
        ProgressManager.checkCanceled()

        val srcFile = srcDir.resolve(relativeFile)

        // Sources that are gone or that are directories are skipped silently.
        if (!Files.exists(srcFile) || Files.isDirectory(srcFile)) {
            return
        }

        val dstFile = dstDir.resolve(relativeFile)
        // The target is marked before the PSI checks below. Entity and persistence files therefore
        // count as processed even though nothing is deployed for them.
        if (!processedTargets.add(dstFile)) {
            log.debug("File already processed in current task: $relativeFile")
            return
        }

        val vFile = VfsUtil.findFile(srcFile, true) ?: return
        val psiFile = PsiManager.getInstance(project).findFile(vFile) ?: return

        // entities and persistence descriptors are not hot deployed
        if (psiFile is PsiClassOwner) {
            if (psiFile.classes.any { MetadataUtil.isEntity(it) }) {
                return
            }
        }

        if (psiFile is XmlFile) {
            val rootTag = psiFile.rootTag
            // Persistence descriptors are caught both by root namespace here and by
            // JavaPersistence.isPersistence below.
            if (rootTag != null && rootTag.namespace == "http://java.sun.com/xml/ns/persistence") {
                return
            }
        }

        if (psiFile is XmlFile && JavaPersistence.isPersistence(psiFile)) {
            return
        }

        // Only class-owning files under the global module's source root are excluded. Other files
        // there go on to be deployed.
        val globalSrcRoot = hotDeployDirectoriesHelper.getSrcPath(CubaModule.GLOBAL)
        if (globalSrcRoot != null && srcFile.startsWith(globalSrcRoot)
                && psiFile is PsiClassOwner) {
            return
        }

        // Batch compilation needs three things: compiler support for the file, platform 7.2 or
        // later, and the project setting. Otherwise the source file itself is copied to the
        // destination.
        if (psiFile is PsiClassOwner && CubaHotDeployCompiler.isSupported(psiFile) && PlatformVersion.platform_7_2_plus(project)) {
            val projectConfig = PluginProjectConfig.getInstance(project)
            if (projectConfig.state.hotDeployCompiledClasses) {
                // compiled later in one batch by the hot deploy compiler
                filesToCompile[psiFile]!!.add(dstDir)
                pathsToCompile.add(relativeFile)
            } else {
                task.hotDeploy(dstDir, srcFile, dstFile)
            }
        } else {
            task.hotDeploy(dstDir, srcFile, dstFile)
        }

        // Runs before the early returns below, so dependents are gathered for messages, services
        // and views too.
        collectDependentClasses(task, srcFile)

        if (isMessagesProperties(dstFile)) {
            task.clearMessagesCache()
            return
        }

        if (psiFile is PsiClassOwner) {
            for (psiClass in psiFile.classes) {
                // Only the first non-interface service class is reloaded. The return also skips
                // the view, screen, front, portal and controller checks.
                if (!psiClass.isInterface && FilesFilterUtil.isService(psiClass)) {
                    task.reloadClass(psiClass, "$modulePrefix-core", HotDeployTask.ReloadClassTaskType.SERVICE)
                    return
                }
            }
        }

        if (psiFile is XmlFile && CubaViews.isViewFile(psiFile)) {
            val viewConfig = ViewConfig.getInstance(psiFile)
            task.clearViewRepository(viewConfig.cubaModule)
            return
        }

        // screen-config returns at once, while menu-config falls through to the front-client and
        // portal checks.
        if (psiFile is XmlFile) {
            val rootTag = psiFile.rootTag
            if (rootTag != null && "screen-config" == rootTag.localName) {
                task.clearScreenConfigCache()
                return
            } else if (rootTag != null && "menu-config" == rootTag.localName) {
                task.clearMenuConfigCache()
            }
        }

        if (studioProject.isFrontClient && srcFile.startsWith(FrontDesignHelper.getFrontSrcDirectoryPath(project))) {
            task.deployUnbundledPolymerShell(dstDir)
        }

        val portalWebPath = hotDeployDirectoriesHelper.getPortalWebPath()
        if (portalWebPath != null && srcFile.startsWith(portalWebPath)) {
            task.clearPortalViewsCache()
        }

        // UI controllers are reloaded only when their file is newly created, not on content
        // change.
        if (type == HotDeployer.EventType.FILE_CREATE
                && PlatformVersion.platform_7_1_plus(project) && psiFile is PsiClassOwner) {
            val uiControllers = psiFile.classes.filter { psiClass ->
                psiClass.hasAnnotation("com.telsaria.cuba.gui.screen.UiController")
            }
            uiControllers.forEach { uiController ->
                task.reloadClass(uiController, modulePrefix, HotDeployTask.ReloadClassTaskType.CONTROLLER)
            }
        }
    }

    private fun collectDependentClasses(task: HotDeployTask, srcFile: Path) {
        log.debug("Collect dependent classes: $srcFile")

        val start = System.currentTimeMillis()

        // Resolved through LocalFileSystem without a refresh, unlike the VfsUtil lookup in
        // deployFile.
        val vSrcFile = LocalFileSystem.getInstance().findFileByPath(srcFile.toAbsolutePath().toString()) ?: return

        val psiFile = PsiManager.getInstance(project).findFile(vSrcFile)

        if (psiFile is PsiClassOwner) {
            val classes = psiFile.classes

            // The chain turns each reference into its containing file, drops nulls and passes each
            // file to the collector only once, even when several classes or references point to
            // it.
            val dependencies = CommonProcessors.CollectProcessor<PsiFile>()
            val dependenciesUniqueFilter = CommonProcessors.UniqueProcessor<PsiFile>(dependencies)

            for (psiClass in classes) {
                ProgressManager.checkCanceled()

                ReferencesSearch
                        .search(HotDeployReferenceSearchParameters(psiClass, searchScope))
                        .forEach(AdapterProcessor<PsiReference, PsiFile>(
                                FilteringProcessor<PsiFile>(
                                        Condition<PsiFile> { file -> file != null },
                                        dependenciesUniqueFilter),
                                Function<PsiReference, PsiFile> { psiReference -> getFileFromReference(psiReference) }))
            }

            // Each dependent goes back through processPath as a content change. It is therefore
            // deployed only if it lies under a configured root, and its own dependents are
            // searched in turn.
            for (result in dependencies.results) {
                val resultVirtualFile = result.virtualFile
                val canonicalPath = resultVirtualFile.canonicalPath
                // Files without a canonical path cannot be mapped to a Path and are skipped.
                if (canonicalPath != null) {
                    val resultFile = Paths.get(canonicalPath)

                    val types = EnumSet.of(HotDeployer.EventType.FILE_CONTENT_CHANGE)
                    processPath(task, resultFile, types)
                }
            }

            val finish = System.currentTimeMillis()
            log.debug("[perf] Collect Dependent Classes for '$srcFile': ${(finish - start)} ms")
        }
    }

    /**
     * Used as the adapter function in collectDependentClasses.
     */
    internal fun getFileFromReference(psiReference: PsiReference): PsiFile {
        val element = psiReference.element
        return element.containingFile
    }

    /**
     * Deletion only removes the file and may clear messages. It neither records processedTargets
     * nor searches for dependents.
     */
    private fun deleteFile(task: HotDeployTask, dstDir: Path, relativeFile: Path) {
        log.debug("Delete file: $relativeFile")

        val dstFile = dstDir.resolve(relativeFile)
        // Nothing is deleted if the file was never deployed.
        if (!Files.exists(dstFile)) {
            return
        }

        task.deleteFile(dstFile, dstDir)

        if (isMessagesProperties(dstFile)) {
            task.clearMessagesCache()
        }
    }

    private fun isMessagesProperties(srcFile: Path): Boolean {
        // Only the file name is checked, not the directory it is in.
        return MP_PATTERN.matcher(srcFile.fileName.toString()).matches()
    }
}
