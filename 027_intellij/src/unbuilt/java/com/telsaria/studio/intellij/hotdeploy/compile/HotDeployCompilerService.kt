/*
 * Compiles edited source files of IDE modules for hot deployment and reports where the resulting
 * classes belong. Files are grouped by module in the order of the module dependency comparator,
 * and within a module by language. Each language's compiler gets its own files plus those of the
 * languages after it, and writes them to a hot-deploy folder under the root module's build
 * directory. Before compiling, old class files of the affected classes are deleted from the
 * module's regular classes directory, and the hot-deploy folders are wiped. The first failing
 * compiler stops the run; otherwise the result maps each output directory to the target paths its
 * classes belong to.
 */
package com.telsaria.studio.intellij.hotdeploy.compile

import com.telsaria.studio.backend.util.intellij.CubaModuleUtil
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.psi.PsiClassOwner
import com.intellij.util.containers.FactoryMap
import com.intellij.util.io.exists
import com.intellij.util.io.isFile
import org.apache.commons.io.FileUtils
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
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
import java.util.Comparator

/**
 * Project-level service obtained through getInstance; it holds nothing but the project, so each
 * compile call starts fresh.
 */
class HotDeployCompilerService(private val project: Project) {

    /**
     *  @filesToCompile - list of source files to compile with list of target files
     */
    internal fun compile(filesToCompile: List<Pair<PsiClassOwner, List<Path>>>): HotDeployCompilationResult {
        // An empty request succeeds with an empty map without touching any directory.
        if (filesToCompile.isEmpty()) return HotDeployCompilationSuccess(mapOf())

        // Files whose module can't be found get a null key and are dropped by dropNullKeys, so
        // they are left uncompiled without any error.
        val filesGroupedByModule = filesToCompile.groupByTo(mutableMapOf()) {
            ModuleUtilCore.findModuleForFile(it.sourceFile)
        }.dropNullKeys().toSortedMap(CubaModuleUtil.MODULES_BY_DEPENDENCY_COMPARATOR)

        // FactoryMap creates an empty set the first time an output dir is read, so results from
        // modules sharing one output dir merge without duplicates.
        val generated = FactoryMap.create<Path, MutableSet<Path>> {
            mutableSetOf()
        }

        // Output dirs are emptied once before any module is compiled, since modules may share one.
        filesGroupedByModule.keys.mapNotNull { getOutputDir(it) }.distinct().forEach { FileUtils.deleteDirectory(File(it)) }

        try {
            filesGroupedByModule.forEach {
                compileModuleFiles(it.key, it.value).forEach { (target, sources) ->
                    generated.getValue(target).addAll(sources)
                }
            }
        } catch (e: CompilationError) {
            // Classes already written by modules compiled before the failure stay in the output
            // dirs.
            return HotDeployCompilationError(e.error.message)
        }

        return HotDeployCompilationSuccess(generated)
    }

    private fun compileModuleFiles(module: Module, compileTasks: List<Pair<PsiClassOwner, List<Path>>>): Map<Path, List<Path>> {

        val generated: MutableMap<Path, MutableList<Path>> = mutableMapOf()

        // группируем и сортируем файлы по языку
        val unitsByLanguages = compileTasks
                .groupByTo(mutableMapOf()) {
                    // Languages are ordered by the CompileLanguage each maps to; with sorted
                    // languages A, B, C the loop below compiles A+B+C files, then B+C, then C
                    // alone.
                    it.sourceFile.language
                }.toSortedMap(languageCompileOrderComparator)

        // Runs once per module, before any language is compiled, so old copies of the
        // recompiled classes are gone from the classes dir.
        clean(module, compileTasks)

        // each compiler gets the files of its language and of all languages after it
        unitsByLanguages.keys.mapIndexed { index, language -> language to unitsByLanguages.values.drop(index).flatten() }.forEach { (language, compileTasks) ->
            val compiler = CubaHotDeployCompiler.getInstance(project, language)!! as CubaHotDeployCompiler
            // Sources are passed as absolute file-system paths of the PSI files' virtual files.
            val sources = compileTasks.map { VfsUtilCore.virtualToIoFile(it.sourceFile.virtualFile).absolutePath }
            // A module without a build dir fails the non-null assertion here; the folder is
            // recreated because compile() may have deleted it.
            val outputDir = getOutputDir(module)!!
            File(outputDir).let {
                if (!it.exists()) it.mkdirs()
            }

            // The classpath lists the hot-deploy output dir before the regular classes dir, so
            // classes written by earlier passes are found first.
            val result = compiler.compile(sources, getClassPath(module), outputDir, module)
            // An Error result aborts all remaining languages and modules through CompilationError,
            // caught in compile().
            if (result is Error) throw CompilationError(result)

            // Targets are the requested paths of every file in this pass plus the module's classes
            // dir.
            val targets = mutableSetOf<Path>()
            compileTasks.forEach { targets.addAll(it.targets) }
            getClassesDir(module)?.let { targets.add(Paths.get(it)) }
            // Every pass uses the same output dir, so the targets of all passes are merged.
            generated.getOrPut(Paths.get(outputDir)) { mutableListOf() }.addAll(targets)
        }
        return generated
    }

    private fun clean(module: Module, compileTasks: List<Pair<PsiClassOwner, List<Path>>>) {
        // Nothing is deleted when the module has no compiler output path.
        val explodedDir = getClassesDir(module)?.let { File(it) }

        if (explodedDir != null) explodedDir.clearOldClasses(compileTasks.map { it.sourceFile })
    }

    private fun File.clearOldClasses(files: List<PsiClassOwner>) {
        val path = this.toPath()

        // A classes dir that was never built has nothing to clean.
        if (!path.exists()) return

        // Qualified names become relative paths, e.g. com.acme.Foo to com/acme/Foo; classes
        // without a qualified name are skipped.
        val canonicalNamesToClean = files.asSequence()
                .flatMap { file ->
                    file.classes.asSequence().mapNotNull { pc ->
                        pc.qualifiedName?.`replace`('.', '/')
                    }
                }.toList()

        val deleted = mutableListOf<String>()

        // use closes the walk stream even when a delete throws.
        Files.walk(path).use { walkedPaths ->
            walkedPaths
                .filter { pt ->
                    if (!pt.isFile()) return@filter false

                    // Example: com/acme/Foo$Bar.class becomes com/acme/Foo$Bar without the
                    // extension and com/acme/Foo after cutting at '$', so inner classes of Foo are
                    // deleted with it.
                    val relPath = path.relativize(pt).toString()

                    // check '.class' extension and classes that come from sources (files under the module)
                    relPath.endsWith(".class") && canonicalNamesToClean.contains(relPath
                            .substringBeforeLast(".")
                            .substringBefore("$"))
                }
                .forEach {
                    Files.delete(it)
                    deleted.add(it.toString())
                }
        }

        val log = Logger.getInstance(HotDeployCompilerService::class.java)
        // Deleted files are logged only at debug level.
        if (log.isDebugEnabled && deleted.isNotEmpty()) log.debug("Deleted classes to recompile: ${deleted.joinToString()}")
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): HotDeployCompilerService = ServiceManager.getService(project, HotDeployCompilerService::class.java)
    }

}

/**
 * Used for sorting languages by a compiler priority
 */
internal val languageCompileOrderComparator = Comparator.comparing<Language, CompileLanguage> {
    // Languages mapping to the same CompileLanguage compare as equal.
    CompileLanguage.fromLanguage(it)
}

/**
 * Returns a classPath separated by system path separator
 */
internal fun getClassPath(module: Module): String {
    val classPath = collectClassPathEntries(module)
    // On Unix this gives e.g. /app/build/hotDeployClasses:/app/out/classes.
    return classPath.joinToString(File.pathSeparator)
}

private fun collectClassPathEntries(module: Module): Set<String> {
    // The set keeps first insertion order and drops duplicates, so a library shared by two modules
    // appears once, at its first position.
    val classPath = mutableSetOf<String>()

    getOutputDir(module)?.let {
        classPath.add(it)
    }
    getClassesDir(module)?.let {
        classPath.add(it)
    }

    val rootManager = ModuleRootManager.getInstance(module)
    // Only library and module entries add paths; a module entry whose module can't be resolved
    // adds nothing, and module entries are followed recursively.
    rootManager.orderEntries.forEach {
        when (it) {
            is LibraryOrderEntry -> classPath.addAll(
                it.getRootFiles(OrderRootType.CLASSES).map { file ->
                    VfsUtilCore.virtualToIoFile(file).absolutePath
                }
            )
            is ModuleOrderEntry -> classPath.addAll(it.module?.let { module -> collectClassPathEntries(module) } ?: emptySet())
        }
    }

    return classPath
}

/**
 * Drops key-value pairs that have null key.
 */
internal fun <K, V> Map<K?, V>.dropNullKeys(): Map<K, V> {
    // Keeps the source map's order; with keys null and m1, only m1 remains.
    val result = mutableMapOf<K, V>()
    for ((k, v) in this) {
        if (k != null) {
            result[k] = v
        }
    }
    return result
}

/**
 * Accessors that name the parts of a compile task: the source file and its target paths.
 */
val Pair<PsiClassOwner, List<Path>>.sourceFile: PsiClassOwner
    get() = first

val Pair<PsiClassOwner, List<Path>>.targets: List<Path>
    get() = second

/**
 * Returns a path to the build directory of a module's root module
 */
fun getBuildDir(module: Module): String? {
    // Cached per module and recomputed when ModuleManager, its dependency, reports a change in
    // module structure.
    return CachedValuesManager.getManager(module.project).getCachedValue(module) {
        // Modules share the build dir of the root module they correspond to; null when there is
        // none.
        val rootModule = CubaModuleManager
            .getInstance(module.project)
            .getCorrespondingRootModule(module)

        var result: String? = null
        if (rootModule != null) {
            val contentDir = CubaModuleUtil.getContentRoot(rootModule)
            result = contentDir?.let {
                val path = VfsUtilCore.virtualToIoFile(it)?.absolutePath
                // A content root /work/app or /work/app/ both give /work/app/build.
                val separator = if (path?.endsWith("/") == true) "" else "/"
                path?.let { p -> p + separator + "build" }
            }
        }
        CachedValueProvider.Result.create(
            result,
            ModuleManager.getInstance(module.project)
        )
    }
}

/**
 * Returns a compilation destination directory for a module
 */
fun getClassesDir(module: Module): String? {
    // Null when the module has no compiler extension or no output path set.
    return CompilerModuleExtension.getInstance(module)?.compilerOutputPath?.path
}

/**
 * Returns a hot deployment compilation destination directory for a module
 */
fun getOutputDir(module: Module): String? {
    // E.g. /work/app/build/hotDeployClasses; all modules of one root module share it.
    return getBuildDir(module)?.let { "$it/hotDeployClasses" }
}
