/*
 * Rewrites the app-components value of each test container class that inherits from the given
 * superclasses within the scope. By default it first ensures the fixed core artifact group is
 * among the values. It returns a map from each found class to the editor's Boolean result, which
 * the sync action uses to tell which containers changed.
 */
package com.telsaria.studio.intellij.test.integrationTest.common.testContainer

import com.telsaria.studio.intellij.test.integrationTest.common.testContainer.editor.TestContainerEditor
import com.telsaria.studio.intellij.test.util.CubaTestContainerSuperclass
import com.telsaria.studio.intellij.test.util.findInheritors
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.search.GlobalSearchScope

fun updateTestContainersAppComponents(
    project: Project,
    newAppComponentsValues: Iterable<String>,
    scope: GlobalSearchScope = GlobalSearchScope.projectScope(project),
    testContainerSuperclasses: Array<CubaTestContainerSuperclass> = CubaTestContainerSuperclass.values(),
    addMissingCubaArtifact: Boolean = true
) : Map<PsiClass, Boolean> {
    // With the default true, ["a"] becomes ["a", "com.telsaria.cuba"]. With false, the values pass
    // through unchanged.
    val appComponentValues = if (addMissingCubaArtifact) {
        newAppComponentsValues.addMissingCubaArtifactValue()
    }
    else {
        newAppComponentsValues
    }
    // If a class inherits from two superclasses, it is edited once per occurrence, and
    // associateWith keeps only the last result.
    return testContainerSuperclasses.flatMap { cubaTestContainer ->
        cubaTestContainer.findInheritors(project, scope)
    }.associateWith { containerPsiClass ->
        TestContainerEditor.updateAppComponentsValue(project, containerPsiClass, appComponentValues)
    }
}

/**
 * The group is appended only when absent, so it is never duplicated. The receiver is not modified,
 * because + returns a new list.
 */
private fun Iterable<String>.addMissingCubaArtifactValue(): Iterable<String> =
    if (this.contains("com.telsaria.cuba")) {
        this
    }
    else this + "com.telsaria.cuba"
