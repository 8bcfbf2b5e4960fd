/*
 * Helpers that walk the PSI of a Groovy Gradle build script. They find the dependencies and
 * repositories closures through ProjectParseHelper, collect the maven declarations in
 * repositories, and read a declaration's URL as unquoted text. They also find a named call nested
 * in a task statement.
 */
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

/**
 * Only direct children of this element are searched. For each task statement, the first call named
 * taskName in its arguments is taken, and the first such hit wins. For example, `task foo { }`
 * with taskName "foo" yields the inner foo call. The result is null if nothing matches.
 */
fun GroovyPsiElement.childTaskWithName(taskName: String): GrMethodCall? {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, GrApplicationStatement::class.java)
            .filter { it.callReference?.methodName == "task" }
            .flatMap { PsiTreeUtil.getChildrenOfTypeAsList(it.argumentList, GrMethodCall::class.java)
                    .firstOrNull { it.callReference?.methodName == taskName }
                    ?.let(::listOf)
                    ?: emptyList()
            }
            .firstOrNull()
}


fun GroovyFile.dependenciesClosableBlock(): GrClosableBlock? {
    return ProjectParseHelper.getMethodClosableBlock(this, "dependencies")
}

fun GroovyFile.repositoriesClosableBlock(): GrClosableBlock? = ProjectParseHelper.getRepositoriesClosableBlock(this)

/**
 * Returns an empty array, never null, when the file has no repositories block.
 */
fun GroovyFile.mavenRepoDeclarations(): Array<GrMethodCallExpression> {
    return repositoriesClosableBlock()
            ?.let { methodCalls(it, "maven") }
            ?: emptyArray()
}

/**
 * Only the first closure argument is read. The result is null if there is no closure or no URL
 * value. Surrounding quotes are stripped, so 'abc' becomes abc.
 */
fun GrMethodCallExpression.getUrlAssignmentText(): String? {
    return closureArguments
                    .firstOrNull()
                    ?.let(ProjectParseHelper::getMavenRepoUrlValue)
                    ?.let { StringUtil.unquoteString(it.text) }
}
