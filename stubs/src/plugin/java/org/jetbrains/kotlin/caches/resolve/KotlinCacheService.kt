// Stand-in for the Kotlin IDE plug-in's org.jetbrains.kotlin.caches.resolve.KotlinCacheService (not in
// kotlin-compiler): the project's cache of resolve sessions. The host keeps no resolve session, so
// there is nothing to cache: every project shares one instance, whose facades resolve nothing.
package org.jetbrains.kotlin.caches.resolve

import com.intellij.openapi.project.Project
import org.jetbrains.kotlin.idea.resolve.ResolutionFacade
import org.jetbrains.kotlin.psi.KtElement

class KotlinCacheService private constructor() {

    fun getResolutionFacade(elements: List<KtElement>): ResolutionFacade = ResolutionFacade()

    companion object {
        private val INSTANCE = KotlinCacheService()

        @JvmStatic
        fun getInstance(project: Project): KotlinCacheService = INSTANCE
    }
}
