/*
 * Finds the classes that extend a base class given by fully qualified name, and lists the test
 * frameworks whose libraries are attached to a module. The inheritor search first resolves the
 * base class anywhere in the project, then searches only the requested scope. The module overload
 * builds that scope from the module plus every module depending on it.
 */
package com.telsaria.studio.intellij.test.util

import com.telsaria.studio.intellij.test.integrationTest.testFrameworkExtension.isSupported
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.ClassInheritorsSearch
import com.intellij.testIntegration.TestFramework

object CubaTestUtils {
    val MIDDLEWARE_TEST_CONTAINER_CLASS = CubaTestContainerSuperclass.MIDDLEWARE.fqName
    val WEB_TEST_CONTAINER_CLASS = CubaTestContainerSuperclass.WEB.fqName

    fun findClassInheritors(project: Project, superClassFqName: String, inModule: Module): Set<PsiClass> {
        // search in the module and in all modules depending on it
        val scope = GlobalSearchScope.moduleWithDependentsScope(inModule)
        return findClassInheritors(project, superClassFqName, scope)
    }

    fun findClassInheritors(project: Project, superClassFqName: String, searchScope: GlobalSearchScope): Set<PsiClass> {
        // ClassInheritorsSearch requires PsiClass instance, so find it
        val pc = JavaPsiFacade.getInstance(project).findClass(superClassFqName, GlobalSearchScope.everythingScope(project))
        // If the base class cannot be resolved, an empty set is returned instead of failing.
        return pc?.let {
            // The true flag makes the search deep, so indirect subclasses are included as well.
            ClassInheritorsSearch.search(pc, searchScope, true).findAll().toSet()
        } ?: setOf()
    }

    /**
     * Starts from frameworks whose library the module has, optionally keeps those for which
     * isSupported holds for the project, then optionally orders them by display name.
     */
    fun getSupportedTestFrameworks(module: Module, supportedOnly: Boolean = true, sorted: Boolean = true): List<TestFramework> {
        var list: List<TestFramework> = TestFramework.EXTENSION_NAME.extensionList.filter {
            it.isLibraryAttached(module)
        }
        if (supportedOnly) {
            list = list.filter {
                it.isSupported(module.getComponent(Project::class.java))
            }
        }
        if (sorted) {
            list = list.sortedBy { it.name }
        }
        return list
    }
}
