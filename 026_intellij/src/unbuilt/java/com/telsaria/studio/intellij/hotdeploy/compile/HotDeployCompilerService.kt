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

class HotDeployCompilerService(private val project: Project) {

    fun compile(filesToCompile: List<Pair<PsiClassOwner, List<Path>>>): HotDeployCompilationResult {
        if (filesToCompile.isEmpty()) {
            return HotDeployCompilationSuccess(emptyMap())
        }

        // Files with no module are dropped. Modules are sorted by dependency, so each compiles
        // after the modules it depends on.
        val filesByModule =
                filesToCompile
                        .groupBy { ModuleUtilCore.findModuleForFile(getSourceFile(it)) }
                        .dropNullKeys()
                        .toSortedMap(CubaModuleUtil.MODULES_BY_DEPENDENCY_COMPARATOR)

        // A LinkedHashSet is created on first access, so targets from several modules merge per
        // destination without duplicates, in insertion order.
        val changedDestinationWithTargets = FactoryMap.create<Path, MutableSet<Path>> { LinkedHashSet() }

        for ((module, moduleFilesToCompile) in filesByModule) {
            try {
                val destinationWithTargets = compileModuleFiles(module, moduleFilesToCompile)
                destinationWithTargets.forEach { (dest, targets) ->
                    changedDestinationWithTargets.getValue(dest).addAll(targets)
                }
            } catch (e : CompilationError) {
                // The first failing module stops the loop; modules compiled before it keep their
                // output.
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

        // Cleanup and grouping read PSI, so both run inside one read action.
        val filesByLanguage = runReadAction {
            clean(module, compileTasks)
            compileTasks
                    .groupBy { getSourceFile(it).language }
                    .toSortedMap(languageCompileOrderComparator)
        }
        //todo should we have one output dir?
        for ((i, compileLanguage) in filesByLanguage.keys.withIndex()) {
            val compiler = CubaHotDeployCompiler.getInstance(project, compileLanguage)!! as CubaHotDeployCompiler
            // Each pass compiles its language plus every later one. With groups [A, B], pass 0
            // gets A and B files, pass 1 only B files.
            val files = filesByLanguage.values.drop(i).flatten()
            val absolutePaths = runReadAction {
                files.map {
                    val sourceFile = getSourceFile(it)
                    VfsUtilCore.virtualToIoFile(sourceFile.virtualFile).absolutePath
                }
            }
            val outputDirPath = getOutputDir(module)!!

            // The whole output directory was deleted by clean, so it is recreated before each
            // pass.
            File(outputDirPath).let { dir -> if (!dir.exists()) dir.mkdirs() }

            val result = compiler.compile(absolutePaths, getClassPath(module), outputDirPath, module)

            // Turned into an exception so compile can abort the remaining modules.
            if (result is Error) {
                throw CompilationError(result)
            }

            val changedTargets = files
                    .flatMapTo(LinkedHashSet()) { getTargets(it) }

            // The classes directory, when the module has one, is always a target as well.
            getClassesDir(module)?.let {
                changedTargets.add(Paths.get(it))
            }

            val changedDest = Paths.get(outputDirPath)

            // Every pass uses the same output directory, so each pass replaces the entry and the
            // last language's targets remain.
            changedDestinationWithTargets[changedDest] = changedTargets.toList()
        }

        return changedDestinationWithTargets

    }

    /**
     * The output directory is wiped entirely; from the classes directory only classes of the given
     * sources are removed.
     */
    private fun clean(module: Module, compileTasks: List<Pair<PsiClassOwner, List<Path>>>) {
        val classesDir = getOutputDir(module)?.let { File(it) }
        val buildDir = getClassesDir(module)?.let { File(it) }
        if (classesDir != null) {
            FileUtils.deleteDirectory(classesDir)
        }
        if (buildDir != null) {
            clearOldClasses(buildDir, compileTasks.map { getSourceFile(it) })
        }
    }

    /**
     * No-op when classesDir does not exist.
     */
    private fun clearOldClasses(classesDir: File, files: List<PsiClassOwner>) {
        val javaPath = classesDir.toPath()

        if (!Files.exists(javaPath)) return

        val sourceClasses = files
                .asSequence()
                .flatMap { psiClassOwner ->
                    psiClassOwner.classes.asSequence().mapNotNull {
                        // a.b.C becomes a/b/C to compare against paths relative to classesDir.
                        it.qualifiedName?.replace('.', '/')
                    }
                }.toList()

        val deletedClasses = mutableListOf<String>()

        Files.walk(javaPath)
                .filter { file ->
                    if (!Files.isRegularFile(file))
                        false
                    else {
                        val classFile = javaPath.relativize(file).toString()
                        if (classFile.endsWith(".class")) {
                            // normalize class file name: remove '.class' ext and inner class part (e.g. java/lang/Object$Inner.class)
                            val normalizedClassName = classFile.substringBeforeLast(".")
                                    .substringBeforeLast("$")
                            sourceClasses.contains(normalizedClassName)
                        } else false
                    }
                }
                .forEach { toDelete ->
                    Files.delete(toDelete)
                    deletedClasses.add(toDelete.toString())
                }

        val logger = Logger.getInstance(HotDeployCompilerService::class.java)

        if (logger.isDebugEnabled && !deletedClasses.isEmpty()) {
            logger.debug("Deleted classes to recompile: ${deletedClasses.joinToString()}")
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): HotDeployCompilerService =
                ServiceManager.getService(project, HotDeployCompilerService::class.java)
    }

}
