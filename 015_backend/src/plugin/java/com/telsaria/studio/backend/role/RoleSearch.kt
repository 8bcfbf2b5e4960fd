/*
 * Finds classes carrying the Role annotation, which is looked up by fully qualified name across
 * the whole project scope. getRoleClassesQuery builds an annotated-class search over a given scope
 * and passes it through QueryUtil.uniqueByFqn. walkRoleClasses runs that query inside a read
 * action and hands each distinct class to the caller's processor. walkProjectRoleClasses narrows
 * the scope to the main CORE module before walking.
 */
package com.telsaria.studio.backend.role

import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.telsaria.studio.backend.util.intellij.ModuleType
import com.telsaria.studio.backend.util.intellij.QueryUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.SearchScope
import com.intellij.psi.search.searches.AnnotatedElementsSearch
import com.intellij.util.CommonProcessors
import com.intellij.util.EmptyQuery
import com.intellij.util.Processor
import com.intellij.util.Query

class RoleSearch (internal val project: Project) {

    companion object {
        private val log: Logger = Logger.getInstance(RoleSearch::class.java)

        @JvmStatic
        fun getInstance(project: Project): RoleSearch {
            // Resolves the instance as a project-level service, so callers share one RoleSearch
            // per project.
            return project.getService(RoleSearch::class.java)
        }
    }


    private val javaPsiFacade: JavaPsiFacade = project.getService(JavaPsiFacade::class.java)

    /**
     * Resolved again on each access; it is null when the annotation class cannot be found in the
     * project, and the search then yields nothing.
     */
    private val annotation: PsiClass?
        get() = javaPsiFacade.findClass("com.telsaria.cuba.security.app.role.annotation.Role", GlobalSearchScope.allScope(project))

    fun walkProjectRoleClasses(processor: Processor<PsiClass>) {
        ApplicationManager.getApplication().runReadAction {
            // When there is no main CORE module or it has no scope, the processor is never called.
            val module = CubaModuleManager.getInstance(project).getModule(CubaModule.CORE, ModuleType.MAIN)
            if (module != null) {
                val moduleScope = module.moduleScope
                if (moduleScope != null) {
                    walkRoleClasses(moduleScope, processor)
                }
            }
        }
    }

    fun walkRoleClasses(scope: GlobalSearchScope, processor: Processor<PsiClass>) {
        try {
            ApplicationManager.getApplication().runReadAction {
                // The set exists only for one walk, and !seen.add skips repeats without ending the
                // walk; a processor returning false stops the iteration.
                val seen = HashSet<PsiClass>()
                getRoleClassesQuery(scope).forEach(Processor<PsiClass> { !seen.add(it) || processor.process(it) })
            }
        } catch (e: IndexNotReadyException) {
            log.warn("IndexNotReadyException on walkRoleClasses", e)
        }
    }


    internal fun getRoleClassesQuery(searchScope: GlobalSearchScope): Query<PsiClass> {
        // Read once into a local so the null check smart-casts and the class is not resolved
        // twice.
        val annotation = this.annotation
        return if (annotation != null) {
            QueryUtil.uniqueByFqn(
                AnnotatedElementsSearch.searchElements(
                    annotation,
                    searchScope,
                    PsiClass::class.java
                )
            )
        } else
            EmptyQuery()
    }


}
