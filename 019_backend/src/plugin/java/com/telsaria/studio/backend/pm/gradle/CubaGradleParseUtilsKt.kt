/*
 * Extension helpers for CUBA-style build scripts: they find the buildWar task declaration, list
 * appComponent calls in the dependencies block, and recognise premium repository URLs.
 */
@file:JvmName("CubaGradleParseUtilsKt")

package com.telsaria.studio.backend.pm.gradle

import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.plugins.groovy.lang.psi.GroovyFile
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrMethodCall
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression

fun GroovyFile.getBuildWarTask(): GrMethodCall? {
    return childTaskWithName("buildWar")
}

fun GroovyFile.getAppComponentsDeclarations(): List<GrMethodCallExpression> {
    val dependenciesClosableBlock = dependenciesClosableBlock() ?: return emptyList()

    return PsiTreeUtil.getChildrenOfTypeAsList(
            dependenciesClosableBlock,
            GrMethodCallExpression::class.java)
        .filter {
            // Only direct children of the dependencies closure are checked. A script without that
            // block gives an empty list.
            it.callReference?.methodName == "appComponent"
        }
}

fun String.isPremiumRepoUrl(): Boolean {
    // Uses exact string equality, so a trailing slash or another scheme is not counted as premium.
    return this == "https://premium-repo-a.example/premium"
            || this == "https://premium-repo-b.example/content/groups/premium"
}
