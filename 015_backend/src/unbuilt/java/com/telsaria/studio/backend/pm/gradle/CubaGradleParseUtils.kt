/*
 * Locates specific parts of a parsed Groovy build script: the buildWar task call, appComponent
 * entries in the dependencies block, and the premium repository URLs.
 */
package com.telsaria.studio.backend.pm.gradle

import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.plugins.groovy.lang.psi.GroovyFile
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrMethodCall
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression

fun GroovyFile.getBuildWarTask(): GrMethodCall? {
    return childTaskWithName("buildWar")
}

/**
 * Only direct children of the dependencies closure are checked; with no dependencies block, an
 * empty list is returned.
 */
fun GroovyFile.getAppComponentsDeclarations(): List<GrMethodCallExpression> {
    val block = dependenciesClosableBlock() ?: return emptyList()
    return PsiTreeUtil.getChildrenOfTypeAsList(block, GrMethodCallExpression::class.java)
            .filter { it.callReference?.methodName == "appComponent" }
}

/**
 * Uses exact, case-sensitive equality against two fixed URLs, so a trailing slash or a different
 * case does not match.
 */
fun String.isPremiumRepoUrl(): Boolean {
    return this == "https://cuba-platform.bintray.com/premium"
            || this == "https://repo.cuba-platform.com/content/groups/premium"
}
