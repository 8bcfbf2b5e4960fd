/*
 * Finds classes annotated with the Role annotation and hands each one to a processor inside a read
 * action. walkProjectRoleClasses limits the search to the main CORE module's scope and does
 * nothing if that module is absent, while walkRoleClasses accepts any scope. Results are
 * de-duplicated by fully qualified name. If the annotation class cannot be resolved, the query is
 * empty.
 */
package com.telsaria.studio.backend.role

import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.telsaria.studio.backend.util.intellij.ModuleType
import com.telsaria.studio.backend.util.intellij.QueryUtil
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.AnnotatedElementsSearch
import com.intellij.util.CommonProcessors
import com.intellij.util.EmptyQuery
import com.intellij.util.Processor
import com.intellij.util.Query

class RoleSearch(private val project: Project) {

    companion object {
        private val log = Logger.getInstance(RoleSearch::class.java)

        @JvmStatic
        fun getInstance(project: Project): RoleSearch {
            return project.service<RoleSearch>()
        }
    }

    private val javaPsiFacade = project.service<JavaPsiFacade>()

    /**
     * This is resolved again on every access in the all scope, which covers the project and its
     * libraries, and it yields null when no such class is found.
     */
    private val annotation
        get() = javaPsiFacade.findClass(
            "com.telsaria.cuba.security.app.role.annotation.Role",
            GlobalSearchScope.allScope(project)
        )

    fun walkProjectRoleClasses(processor: Processor<PsiClass>) {
        runReadAction {
            val cubaCoreModule = CubaModuleManager.getInstance(project).getModule(
                CubaModule.CORE,
                ModuleType.MAIN
            )

            val searchScope = cubaCoreModule?.moduleScope ?: return@runReadAction
            walkRoleClasses(searchScope, processor)
        }
    }

    /**
     * If an IndexNotReadyException is thrown while indexes are unavailable, it is logged as a
     * warning and the walk stops, so the processor may have seen only some of the classes or none.
     */
    fun walkRoleClasses(searchScope: GlobalSearchScope, processor: Processor<PsiClass>) {
        try {
            runReadAction {
                // UniqueProcessor passes each element on only once, on top of the
                // fully-qualified-name filter in the query.
                getRoleClassesQuery(searchScope)
                    .forEach(CommonProcessors.UniqueProcessor(processor))
            }
        } catch (e: IndexNotReadyException) {
            log.warn("IndexNotReadyException on walkRoleClasses", e)
        }
    }

    private fun getRoleClassesQuery(searchScope: GlobalSearchScope): Query<out PsiClass> =
        annotation?.let { ann ->
            val query = AnnotatedElementsSearch.searchElements(ann, searchScope, PsiClass::class.java)
            QueryUtil.uniqueByFqn(query)
        }
            ?: EmptyQuery<PsiClass>()

}
