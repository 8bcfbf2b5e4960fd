// Stand-in for the Kotlin IDE plug-in's org.jetbrains.kotlin.caches.resolve.KotlinCacheService (not in
// kotlin-compiler): the project's cache of resolve sessions. The host keeps one, the compiler's analysis
// of the project's Kotlin files (HostKotlinAnalysis), so every element's facade resolves in its module.
package org.jetbrains.kotlin.caches.resolve

import com.intellij.openapi.project.Project
import org.jetbrains.kotlin.resolve.CodeAnalyzerInitializer
import org.jetbrains.kotlin.cli.jvm.compiler.CliTraceHolder
import org.jetbrains.kotlin.idea.resolve.ResolutionFacade
import org.jetbrains.kotlin.psi.KtElement

class KotlinCacheService private constructor() {

    fun getResolutionFacade(elements: List<KtElement>): ResolutionFacade {
        val holder = elements.firstOrNull()?.project?.getService(CodeAnalyzerInitializer::class.java) as? CliTraceHolder
        return ResolutionFacade(runCatching { holder?.module }.getOrNull())
    }

    companion object {
        private val INSTANCE = KotlinCacheService()

        @JvmStatic
        fun getInstance(project: Project): KotlinCacheService = INSTANCE
    }
}
