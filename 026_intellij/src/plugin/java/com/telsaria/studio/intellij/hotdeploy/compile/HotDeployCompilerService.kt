/*
 * Compiles changed source files for hot deploy into each module's hotDeployClasses build directory
 * and reports which target paths each output directory belongs to. compile groups the sources by
 * module, orders the modules with the dependency comparator, empties their output directories,
 * then calls compileModuleFiles for each module. That method first deletes stale class files from
 * the module's compiler output directory, then runs one pass per language, Kotlin first. Each pass
 * hands absolute source paths and a classpath to a per-language CubaHotDeployCompiler. An Error
 * result is thrown as a CompilationError, and compile turns it into a HotDeployCompilationError.
 * Top-level helpers derive the build, output and classes directories and the classpath from the
 * module setup, and all PSI reads happen inside read actions.
 */
package com.telsaria.studio.intellij.hotdeploy.compile

import com.telsaria.studio.backend.util.intellij.CubaModuleUtil
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.psi.PsiClassOwner
import com.intellij.util.containers.FactoryMap
import org.apache.commons.io.FileUtils
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.jvm.JvmStatic
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.intellij.lang.Language
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.roots.CompilerModuleExtension
import com.intellij.openapi.roots.LibraryOrderEntry
import com.intellij.openapi.roots.ModuleOrderEntry
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.OrderRootType
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager

/**
 * Holds no state besides the project, so separate calls affect each other only through the files
 * they leave on disk.
 */
class HotDeployCompilerService(private val project: Project) {

    /**
     * Empty input returns an empty success without touching the disk. Otherwise the first module
     * that fails ends the loop, and classes already written for earlier modules stay on disk.
     */
    fun compile(filesToCompile: List<Pair<PsiClassOwner, List<Path>>>): HotDeployCompilationResult {
        if (filesToCompile.isEmpty()) {
            return HotDeployCompilationSuccess(emptyMap())
        }

        // Files whose module cannot be found are dropped, and the sorted map makes the modules
        // compile in the order the dependency comparator gives.
        val filesByModule =
                filesToCompile
                        .groupBy { ModuleUtilCore.findModuleForFile(it.sourceFile) }
                        .dropNullKeys()
                        .toSortedMap(CubaModuleUtil.MODULES_BY_DEPENDENCY_COMPARATOR)

        // Entries are created on first access, so getValue below always gets an insertion-ordered
        // set that ignores targets repeated across modules.
        val changedDestinationWithTargets = FactoryMap.create<Path, MutableSet<Path>> { LinkedHashSet() }

        // Output dirs are emptied once before any module is compiled, since modules may share one.
        filesByModule.keys.mapNotNull { getOutputDir(it) }.distinct().forEach { FileUtils.deleteDirectory(File(it)) }

        for ((module, moduleFilesToCompile) in filesByModule) {
            try {
                val destinationWithTargets = compileModuleFiles(module, moduleFilesToCompile)
                destinationWithTargets.forEach { (dest, targets) ->
                    changedDestinationWithTargets.getValue(dest).addAll(targets)
                }
            } catch (e : CompilationError) {
                return HotDeployCompilationError(e.error.message)
            }
        }

        return HotDeployCompilationSuccess(changedDestinationWithTargets)
    }

    private fun compileModuleFiles(
            module: Module,
            compileTasks: List<Pair<PsiClassOwner, List<Path>>>
    ): Map<Path, List<Path>> {
        val changedDestinationWithTargets = mutableMapOf<Path, List<Path>>()

        // clean and the grouping both read PSI, so they run under one read lock, before any
        // compiler is called.
        val filesByLanguage = runReadAction {
            clean(module, compileTasks)
            compileTasks
                    .groupBy { it.sourceFile.language }
                    .toSortedMap(languageCompileOrderComparator)
        }
        //todo should we have one output dir?
        for ((i, compileLanguage) in filesByLanguage.keys.withIndex()) {
            // The !! throws if no compiler is found for the language.
            val compiler = CubaHotDeployCompiler.getInstance(project, compileLanguage)!! as CubaHotDeployCompiler
            // Each pass compiles its own language plus every later one. With Kotlin and Java
            // sources, pass 0 takes both sets and pass 1 takes only the Java files.
            val files = filesByLanguage.values.drop(i).flatten()
            // Reading the virtual file also needs a read action, like the PSI reads above.
            val absolutePaths = runReadAction {
                files.map {
                    val sourceFile = it.sourceFile
                    VfsUtilCore.virtualToIoFile(sourceFile.virtualFile).absolutePath
                }
            }
            // Throws if the module has no build directory.
            val outputDirPath = getOutputDir(module)!!

            // The whole output directory was deleted before any module compiled, so it is recreated
            // before each pass.
            File(outputDirPath).let { dir -> if (!dir.exists()) dir.mkdirs() }

            // getClassPath puts the output directory first, so classes written by an earlier pass
            // are visible to the later passes.
            val result = compiler.compile(absolutePaths, getClassPath(module), outputDirPath, module)

            // Any result other than Error counts as success, and the thrown exception is caught in
            // compile.
            if (result is Error) {
                throw CompilationError(result)
            }

            val changedTargets = files
                    .flatMapTo(LinkedHashSet()) { it.targets }

            // The module's compiler output directory is reported as a target as well.
            getClassesDir(module)?.let {
                changedTargets.add(Paths.get(it))
            }

            val changedDest = Paths.get(outputDirPath)

            // Every pass uses the same output directory, so the targets of all passes are merged
            // into one entry.
            changedDestinationWithTargets[changedDest] =
                    (changedDestinationWithTargets[changedDest].orEmpty() + changedTargets).distinct()
        }

        // Every pass writes under the same key, so the map holds at most one entry.
        return changedDestinationWithTargets

    }

    /**
     * From the classes directory only classes of the given sources are removed.
     */
    private fun clean(module: Module, compileTasks: List<Pair<PsiClassOwner, List<Path>>>) {
        // Without a compiler output path, no class files are removed.
        val buildDir = getClassesDir(module)?.let { File(it) }
        if (buildDir != null) {
            clearOldClasses(buildDir, compileTasks.map { it.sourceFile })
        }
    }

    private fun clearOldClasses(classesDir: File, files: List<PsiClassOwner>) {
        val javaPath = classesDir.toPath()

        // Files.walk would throw on a missing directory.
        if (!Files.exists(javaPath)) return

        // Each top-level class becomes a slash-separated name such as com/foo/Bar, and classes
        // without a qualified name are skipped.
        val sourceClasses = files
                .asSequence()
                .flatMap { psiClassOwner ->
                    psiClassOwner.classes.asSequence().mapNotNull {
                        it.qualifiedName?.replace('.', '/')
                    }
                }.toList()

        val deletedClasses = mutableListOf<String>()

        // use closes the walk stream, which keeps directory handles open while it is in use.
        Files.walk(javaPath).use { walkedPaths ->
            walkedPaths
                .filter { file ->
                    if (!Files.isRegularFile(file))
                        false
                    else {
                        val classFile = javaPath.relativize(file).toString()
                        if (classFile.endsWith(".class")) {
                            // normalize class file name: remove '.class' ext and inner class part (e.g. java/lang/Object$Inner.class)
                            val normalizedClassName = classFile.substringBeforeLast(".")
                                    .substringBefore("$")
                            // For example, com/foo/Bar$1.class normalizes to com/foo/Bar and is
                            // deleted when Bar is declared in one of the given sources.
                            sourceClasses.contains(normalizedClassName)
                        } else false
                    }
                }
                .forEach { toDelete ->
                    Files.delete(toDelete)
                    deletedClasses.add(toDelete.toString())
                }
        }

        val logger = Logger.getInstance(HotDeployCompilerService::class.java)

        // Nothing is logged when debug logging is off or no file was deleted.
        if (logger.isDebugEnabled && !deletedClasses.isEmpty()) {
            logger.debug("Deleted classes to recompile: ${deletedClasses.joinToString()}")
        }
    }

    /**
     * Returns the single instance the service manager keeps for the project.
     */
    companion object {
        @JvmStatic
        fun getInstance(project: Project): HotDeployCompilerService =
                ServiceManager.getService(project, HotDeployCompilerService::class.java)
    }

}

/**
 * Orders languages by their CompileLanguage declaration, so Kotlin comes before Java. A language
 * with no matching entry throws NoSuchElementException while sorting.
 */
internal val languageCompileOrderComparator = compareBy<Language> { CompileLanguage.fromLanguage(it) }

/**
 * Entries are joined with the platform path separator.
 */
internal fun getClassPath(module: Module): String {
    return collectClassPathEntries(module)
        .joinToString(File.pathSeparator)
}

/**
 * Adds the module's output and classes directories first, then library class roots, then the
 * entries of every module it depends on, followed recursively. The linked set keeps the first
 * occurrence of each entry in order and drops duplicates.
 */
private fun collectClassPathEntries(module: Module): Set<String> {
    val result = mutableSetOf<String>()

    getOutputDir(module)?.let {
        result.add(it)
    }

    getClassesDir(module)?.let {
        result.add(it)
    }

    val moduleRootManager = ModuleRootManager.getInstance(module)

    moduleRootManager.orderEntries
        .forEach {
            when (it) {
                is LibraryOrderEntry ->
                    it.getRootFiles(OrderRootType.CLASSES).forEach { dependencyRoot ->
                        result.add(VfsUtilCore.virtualToIoFile(dependencyRoot).absolutePath)
                    }
                is ModuleOrderEntry -> {
                    val module = it.module
                    if (module != null) {
                        result.addAll(collectClassPathEntries(module))
                    }
                }
            }
        }

    return result
}

/**
 * Keeps the non-null keys in their original order, so {null=a, m=b} becomes {m=b}.
 */
internal fun <K, V: Any> Map<K?, V>.dropNullKeys(): Map<K, V> {
    val result = mutableMapOf<K, V>()

    forEach { (key, value) ->
        if (key != null) {
            result[key] = value
        }
    }

    return result
}

val Pair<PsiClassOwner, List<Path>>.sourceFile: PsiClassOwner
    get() = this.first

val Pair<PsiClassOwner, List<Path>>.targets: List<Path>
    get() = this.second

/**
 * The result is cached per module and recomputed after the ModuleManager changes. It is the root
 * module's content root plus "build", so /work/app and /work/app/ both give /work/app/build. It is
 * null when there is no root module or no content root.
 */
fun getBuildDir(module: Module): String? {
    return CachedValuesManager.getManager(module.moduleScope.project!!).getCachedValue(
        module,
        { ->
            var buildDirPath: String? = null
            val project = module.moduleScope.project!!
            val correspondingRootModule = CubaModuleManager.getInstance(project).getCorrespondingRootModule(module)
            if (correspondingRootModule != null) {
                val contentRoot = CubaModuleUtil.getContentRoot(correspondingRootModule)
                val contentRootIo = contentRoot?.let { VfsUtilCore.virtualToIoFile(it) }

                // Plain let rather than ?.let, so a null path is handled inside the block.
                buildDirPath = contentRootIo?.absolutePath.let {
                    val path = it ?: return@let null

                    // Appending a slash only when one is missing avoids a doubled separator.
                    if (path.endsWith('/')) {
                        path
                    } else {
                        "$path/"
                    }
                }
                    ?.let {
                        it + "build"
                    }
            }

            CachedValueProvider.Result.create(buildDirPath, ModuleManager.getInstance(project))
        }
    )
}

fun getClassesDir(module: Module): String? {
    // Null when the module has no compiler extension or no output path.
    val extension = CompilerModuleExtension.getInstance(module) ?: return null
    return extension.compilerOutputPath?.path
}

/**
 * For example, /work/app/build/hotDeployClasses. Null whenever getBuildDir returns null.
 */
fun getOutputDir(module: Module): String? =
    getBuildDir(module)?.plus("/hotDeployClasses")
