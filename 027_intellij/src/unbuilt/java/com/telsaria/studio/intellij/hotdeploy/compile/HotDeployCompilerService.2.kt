package com.telsaria.studio.intellij.hotdeploy.compile

import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.telsaria.studio.backend.util.intellij.CubaModuleUtil
import com.intellij.lang.Language
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.roots.CompilerModuleExtension
import com.intellij.openapi.roots.LibraryOrderEntry
import com.intellij.openapi.roots.ModuleOrderEntry
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.psi.PsiClassOwner
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import java.io.File
import java.nio.file.Path
import java.util.Comparator

/**
 * Used for sorting languages by a compiler priority
 */
internal val languageCompileOrderComparator = Comparator.comparing<Language, CompileLanguage> {
    // Languages sort by the natural order of their CompileLanguage values, so a language ranked
    // earlier there is compiled first.
    CompileLanguage.fromLanguage(it)
}

/**
 * Returns a classPath separated by system path separator
 */
internal fun getClassPath(module: Module): String {
    val classPath = collectClassPathEntries(module)
    return classPath.joinToString(File.pathSeparator)
}

/**
 * Entries keep insertion order: the hot-deploy output goes first, then the regular compiler
 * output, then libraries and dependent modules, visited recursively. The set drops entries that
 * repeat across modules.
 */
private fun collectClassPathEntries(module: Module): Set<String> {
    val classPath = mutableSetOf<String>()

    getOutputDir(module)?.let {
        classPath.add(it)
    }
    getClassesDir(module)?.let {
        classPath.add(it)
    }

    val rootManager = ModuleRootManager.getInstance(module)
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
    val result = mutableMapOf<K, V>()
    for ((k, v) in this) {
        if (k != null) {
            result[k] = v
        }
    }
    return result
}

val Pair<PsiClassOwner, List<Path>>.sourceFile: PsiClassOwner
    get() = first

val Pair<PsiClassOwner, List<Path>>.targets: List<Path>
    get() = second

/**
 * Returns a path to the build directory of a module's root module
 */
fun getBuildDir(module: Module): String? {
    // The path is cached per module and recomputed when the module structure tracked by
    // ModuleManager changes.
    return CachedValuesManager.getManager(module.project).getCachedValue(module) {
        val rootModule = CubaModuleManager
            .getInstance(module.project)
            .getCorrespondingRootModule(module)

        var result: String? = null
        if (rootModule != null) {
            val contentDir = CubaModuleUtil.getContentRoot(rootModule)
            result = contentDir?.let {
                val path = VfsUtilCore.virtualToIoFile(it)?.absolutePath
                // Adds a slash only when one is missing, so "/p" and "/p/" both become "/p/build".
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
    return CompilerModuleExtension.getInstance(module)?.compilerOutputPath?.path
}

/**
 * Returns a hot deployment compilation destination directory for a module
 */
fun getOutputDir(module: Module): String? {
    // For example, a build dir of "/p/build" gives "/p/build/hotDeployClasses". This is null
    // whenever the build dir is null.
    return getBuildDir(module)?.let { "$it/hotDeployClasses" }
}
