/*
 * Generic lookups over Gradle Groovy PSI. They find a task declared as task name(...), fetch the
 * dependencies and repositories closures through ProjectParseHelper, list maven repository calls,
 * and read a repository's url value as unquoted text. The repositories helper feeds
 * mavenRepoDeclarations, and its results are what getUrlAssignmentText reads.
 */
@file:JvmName("GradleParseUtilsKt")

package com.telsaria.studio.backend.pm.gradle

import com.telsaria.studio.backend.pm.ProjectParseHelper
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.plugins.groovy.lang.psi.GroovyFile
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElement
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrApplicationStatement
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrMethodCall
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression

fun GroovyPsiElement.childTaskWithName(taskName: String): GrMethodCall? {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, GrApplicationStatement::class.java)
        .filter { it.callReference?.methodName == "task" }
        .mapNotNull {
            PsiTreeUtil.getChildrenOfTypeAsList(it.argumentList, GrMethodCall::class.java)
                .filter { gmCall -> gmCall.callReference?.methodName == taskName }
                .firstOrNull()
        }
        .firstOrNull()
}

fun GroovyFile.dependenciesClosableBlock(): GrClosableBlock? {
    return ProjectParseHelper.getMethodClosableBlock(this, "dependencies")
}

fun GroovyFile.repositoriesClosableBlock(): GrClosableBlock? {
    return ProjectParseHelper.getRepositoriesClosableBlock(this)
}

fun GroovyFile.mavenRepoDeclarations(): Array<GrMethodCallExpression> {
    // A script with no repositories block yields an empty array rather than null.
    return repositoriesClosableBlock()?.methodCalls("maven") ?: emptyArray()
}

fun GrMethodCallExpression.getUrlAssignmentText(): String? {
    // Only the first closure argument is inspected; a maven call without a closure gives null.
    val closureArgument = closureArguments.firstOrNull() ?: return null
    val mavenRepoUrlValue = ProjectParseHelper.getMavenRepoUrlValue(closureArgument) ?: return null

    // Unquoting turns a quoted literal such as 'x' into x; url text that is not quoted is returned
    // as written.
    return mavenRepoUrlValue.text?.let(StringUtil::unquoteString)
}
