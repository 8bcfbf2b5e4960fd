/*
 * Turns a batch of changed source paths into a HotDeployTask of copy, delete, compile,
 * cache-clearing and class-reload actions. Each path is matched against source/destination
 * directory pairs and then either deleted from the destination or deployed. Deploying a class file
 * also searches for files that reference its classes and feeds them back through processPath as
 * content changes, so one edit spreads to its dependents. processedTargets is shared across that
 * recursion and stops repeats and reference cycles. filesToCompile and pathsToCompile fill up
 * during collect and are packed into a CompileTask once every path is processed.
 */
package com.telsaria.studio.intellij.hotdeploy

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
import com.intellij.util.Processor
import com.intellij.util.containers.FactoryMap
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.EnumSet
import java.util.TreeSet
import java.util.regex.Pattern
import kotlin.Pair

/**
 * directories pairs a source root with the directory its files are deployed into.
 */
class HotDeployCollector(private val project: Project,
                         private val directories: List<Pair<Path, Path>>,
                         private val tomcatPath: Path,
                         private val searchScope: GlobalSearchScope) {

    private val studioProject = StudioProject.getInstance(project)
    private val modulePrefix: String get() = studioProject.modulePrefix
    private val hotDeployCompilerService = HotDeployCompilerService.getInstance(project)
    private val hotDeployDirectoriesHelper = HotDeployDirectoriesHelper.getInstance(project)

    /**
     * Destination paths already handled by this collector. A failed add ends deployFile, which
     * also stops two files that reference each other from recursing forever.
     */
    private val processedTargets = HashSet<Path>()
    /**
     * FactoryMap creates an empty list on first lookup, so the !! on filesToCompile[psiFile]
     * cannot fail. One source can collect several destination dirs when it lies under several
     * source roots.
     */
    private val filesToCompile: MutableMap<PsiClassOwner, MutableList<Path>> =
            FactoryMap.create { ArrayList(3) }
    /**
     * Relative paths, kept sorted and without duplicates.
     */
    private val pathsToCompile = TreeSet<Path>()

    /**
     * Only the incoming keys count as initiator files. Dependents found by reference search are
     * added to the task but not to this set.
     */
    fun collect(hotDeployFiles: Map<Path, Set<HotDeployer.EventType>>): HotDeployTask {
        val hotDeployTask = HotDeployTask(tomcatPath)
        hotDeployTask.setInitiatorFiles(LinkedHashSet(hotDeployFiles.keys))
        for ((path, types) in hotDeployFiles) {
            processPath(hotDeployTask, path, types)
        }

        val compileTask = CompileTask(filesToCompile.map { it.key to it.value },
                pathsToCompile.toSet())
        hotDeployTask.compileTask = compileTask

        return hotDeployTask
    }

    private fun processPath(hotDeployTask: HotDeployTask, path: Path, types: Set<HotDeployer.EventType>) {
        log.debug("Process path to hot deploy: File - ${path.fileName}; Types - $types")

        // Every matching pair is handled, so one file can go to several destinations. Delete wins
        // over create, and create wins over content change. For example, types {FILE_CREATE,
        // FILE_CONTENT_CHANGE} deploy once as FILE_CREATE.
        for ((srcRoot, dst) in directories) {
            if (path.startsWith(srcRoot)) {
                if (types.contains(HotDeployer.EventType.FILE_DELETE)) {
                    val relativePath = srcRoot.relativize(path)
                    deleteFile(hotDeployTask, dst, relativePath)
                    continue
                }

                if (types.contains(HotDeployer.EventType.FILE_CREATE)) {
                    val relativePath = srcRoot.relativize(path)
                    deployFile(hotDeployTask, srcRoot, dst, relativePath, HotDeployer.EventType.FILE_CREATE)
                    continue
                }

                if (types.contains(HotDeployer.EventType.FILE_CONTENT_CHANGE)) {
                    val relativePath = srcRoot.relativize(path)
                    deployFile(hotDeployTask, srcRoot, dst, relativePath, HotDeployer.EventType.FILE_CONTENT_CHANGE)
                    continue
                }
            }
        }
    }

    private fun deployFile(hotDeployTask: HotDeployTask, srcDir: Path, dstDir: Path, relativeFile: Path,
                           type: HotDeployer.EventType) {
        log.debug("Deploy file: $relativeFile")

        // Throws if the surrounding progress was cancelled, which aborts the whole collection.
        ProgressManager.checkCanceled()

        val fullPath = srcDir.resolve(relativeFile)
        // Missing files and directories are skipped before any target is recorded.
        if (!Files.exists(fullPath) || Files.isDirectory(fullPath))
            return

        val target = dstDir.resolve(relativeFile)
        // The target is marked before the skip checks below, so a skipped entity or persistence
        // file is not examined again in this run.
        if (!processedTargets.add(target)) {
            log.debug("File already processed in current task: $relativeFile")
            return
        }

        val vFile = VfsUtil.findFile(fullPath, true) ?: return
        val psiFile = PsiManager.getInstance(project).findFile(vFile) ?: return

        // Entity classes, persistence XML and class files under the GLOBAL source root are dropped
        // entirely. Because they return before collectDependentClasses, their dependents are not
        // searched either.
        if (psiFile is PsiClassOwner && psiFile.classes.any { MetadataUtil.isEntity(it) }) {
            return
        }

        if (psiFile is XmlFile && psiFile.rootTag?.namespace == "http://java.sun.com/xml/ns/persistence") {
            return
        }

        if (psiFile is XmlFile && JavaPersistence.isPersistence(psiFile)) {
            return
        }

        val srcRoot = hotDeployDirectoriesHelper.getSrcPath(CubaModule.GLOBAL)
        if (srcRoot != null && fullPath.startsWith(srcRoot) && psiFile is PsiClassOwner) {
            return
        }

        // supported sources are compiled later instead of being copied as is
        if (psiFile is PsiClassOwner && CubaHotDeployCompiler.isSupported(psiFile)
                && PlatformVersion.platform_7_2_plus(project)
                && PluginProjectConfig.getInstance(project).state.isHotDeploy
                && PluginProjectConfig.getInstance(project).state.hotDeployCompiledClasses) {
            // All four conditions must hold. Otherwise the file is copied as is at 153.
            // pathsToCompile keeps only the relative path, e.g. com/app/Foo.java, while the
            // destination goes into filesToCompile.
            filesToCompile[psiFile]!!.add(dstDir)
            pathsToCompile.add(relativeFile)
        } else {
            hotDeployTask.hotDeploy(dstDir, fullPath, target)
        }

        // Runs for every deployed file, but only class owners yield dependents. Other file kinds
        // return early inside.
        collectDependentClasses(hotDeployTask, fullPath)

        // The first matching file kind decides the follow-up, and most branches return. The
        // menu-config branch falls through to the front-client, portal and UI-controller checks.
        if (isMessagesProperties(target)) {
            hotDeployTask.clearMessagesCache()
            return
        }

        if (psiFile is PsiClassOwner) {
            // Only the first non-interface service class is reloaded, in the core module. For
            // example, prefix "app" gives "app-core".
            val serviceClass = psiFile.classes.find { !it.isInterface && FilesFilterUtil.isService(it) }
            if (serviceClass != null) {
                hotDeployTask.reloadClass(serviceClass,
                        modulePrefix + "-core",
                        HotDeployTask.ReloadClassTaskType.SERVICE)
                return
            }
        }

        // The repository to clear is chosen by the module that the view file's config reports.
        if (psiFile is XmlFile && CubaViews.isViewFile(psiFile)) {
            hotDeployTask.clearViewRepository(ViewConfig.getInstance(psiFile).cubaModule)
            return
        }

        if (psiFile is XmlFile && psiFile.rootTag?.localName == "screen-config") {
            hotDeployTask.clearScreenConfigCache()
            return
        }

        if (psiFile is XmlFile && psiFile.rootTag?.localName == "menu-config") {
            hotDeployTask.clearMenuConfigCache()
        }

        if (studioProject.isFrontClient &&
                fullPath.startsWith(FrontDesignHelper.getFrontSrcDirectoryPath(project))) {
            hotDeployTask.deployUnbundledPolymerShell(dstDir)
        }

        val webPath = hotDeployDirectoriesHelper.portalWebPath
        if (webPath != null && fullPath.startsWith(webPath)) {
            hotDeployTask.clearPortalViewsCache()
        }

        // Only newly created class files on 7.1+ get this. Each class annotated as a UI controller
        // is reloaded with the bare module prefix.
        if (type == HotDeployer.EventType.FILE_CREATE && PlatformVersion.platform_7_1_plus(project)
                && psiFile is PsiClassOwner) {
            psiFile.classes.filter {
                it.hasAnnotation("com.telsaria.cuba.gui.screen.UiController")
            }.forEach { hotDeployTask.reloadClass(it, modulePrefix,
                    HotDeployTask.ReloadClassTaskType.UI_CONTROLLER) }
            return
        }
    }

    /**
     * Finds files in searchScope that reference any class declared in srcFile. Each one is re-run
     * through processPath as a content change, which can recurse back here through deployFile.
     */
    private fun collectDependentClasses(hotDeployTask: HotDeployTask, srcFile: Path) {
        log.debug("Collect dependent classes: $srcFile")
        val startTime = System.currentTimeMillis()

        val canonicalPath = srcFile.toAbsolutePath().toString()
        // Lookup without refresh, so a file the VFS has not seen yet yields no dependents.
        val file = LocalFileSystem.getInstance().findFileByPath(canonicalPath) ?: return
        val psiFile = PsiManager.getInstance(project).findFile(file)
        val classOwner = psiFile as? PsiClassOwner ?: return
        val classes = classOwner.classes

        // The set keeps each referencing file once, however many references it holds.
        val results = LinkedHashSet<PsiFile>()
        val processor: Processor<PsiFile> = CommonProcessors.CollectProcessor<PsiFile>(results)

        for (psiElement in classes) {
            ProgressManager.checkCanceled()

            // Each reference is mapped to its containing file, nulls are filtered out, and the
            // rest are collected into results. If srcFile refers to its own classes, it can appear
            // here too, but processedTargets stops it from being redeployed.
            ReferencesSearch.search(HotDeployReferenceSearchParameters(psiElement, searchScope))
                    .forEach(AdapterProcessor(FilteringProcessor<PsiFile>(Condition { file ->
                        file != null
                    }, processor), { ref: PsiReference -> getFileFromReference(ref) }))
        }

        for (file in results) {
            // Files without a canonical path are skipped.
            val filePath = file.virtualFile!!.canonicalPath ?: continue
            val path = Paths.get(filePath)
            val eventTypes = EnumSet.of(HotDeployer.EventType.FILE_CONTENT_CHANGE)

            processPath(hotDeployTask, path, eventTypes)
        }

        log.debug("[perf] Collect Dependent Classes for '$srcFile': ${System.currentTimeMillis() -
                startTime} ms")
    }

    private fun getFileFromReference(psiReference: PsiReference): PsiFile {
        return psiReference.element.containingFile
    }

    /**
     * Deletion only touches an existing deployed copy. It searches no dependents and queues
     * nothing for compilation.
     */
    private fun deleteFile(hotDeployTask: HotDeployTask, dstDir: Path, relativeFile: Path) {
        log.debug("Delete file: $relativeFile")

        val target = dstDir.resolve(relativeFile)
        if (!Files.exists(target))
            return

        hotDeployTask.deleteFile(target, dstDir)
        if (isMessagesProperties(target))
            hotDeployTask.clearMessagesCache()
    }

    /**
     * matches() needs the whole file name to fit. For example, "messages.properties" and
     * "messages_en.properties" match, but "my_messages.properties" does not.
     */
    private fun isMessagesProperties(srcFile: Path): Boolean {
        val matcher = MP_PATTERN.matcher(srcFile.fileName.toString())
        return matcher.matches()
    }

    companion object {

        private val log = Logger.getInstance(HotDeployCollector::class.java)
        private val MP_PATTERN = Pattern.compile("messages.*\\.properties")
    }
}
