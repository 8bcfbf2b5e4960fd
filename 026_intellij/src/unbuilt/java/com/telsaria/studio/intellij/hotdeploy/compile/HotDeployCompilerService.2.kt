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

internal val languageCompileOrderComparator = compareBy<Language> { CompileLanguage.fromLanguage(it) }

internal fun getClassPath(module: Module): String {
    return collectClassPathEntries(module)
        .joinToString(File.pathSeparator)
}

/**
 * Gathers the module's own output dirs, its library class roots and, recursively, those of its
 * dependency modules; the set drops repeated entries.
 */
private fun collectClassPathEntries(module: Module): Set<String> {
    val result = mutableSetOf<String>()

    // Hot-deploy output is added before the module's compiler output, and the insertion-ordered
    // set keeps that order in the joined path, so freshly compiled classes are found first.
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
 * Entries with a null key are dropped; all others are copied unchanged.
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
 * Null when the module has no corresponding root module or that module has no content root.
 */
fun getBuildDir(module: Module): String? {
    return CachedValuesManager.getManager(module.project).getCachedValue(
        module,
        { ->
            var buildDirPath: String? = null
            val project = module.project
            val correspondingRootModule = CubaModuleManager.getInstance(project).getCorrespondingRootModule(module)
            if (correspondingRootModule != null) {
                val contentRoot = CubaModuleUtil.getContentRoot(correspondingRootModule)
                val contentRootIo = contentRoot?.let { VfsUtilCore.virtualToIoFile(it) }

                // Ensures exactly one slash before "build": "/p/app" and "/p/app/" both give
                // "/p/app/build".
                buildDirPath = contentRootIo?.absolutePath.let {
                    val path = it ?: return@let null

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

            // Cached until the module structure changes, since the root module and its content
            // root are derived from it.
            CachedValueProvider.Result.create(buildDirPath, ModuleManager.getInstance(project))
        }
    )
}

fun getClassesDir(module: Module): String? {
    val extension = CompilerModuleExtension.getInstance(module) ?: return null
    return extension.compilerOutputPath?.path
}

/**
 * For a build dir "/p/app/build" this gives "/p/app/build/hotDeployClasses".
 */
fun getOutputDir(module: Module): String? =
    getBuildDir(module)?.plus("/hotDeployClasses")
