/*
 * Generic PSI lookups over a Groovy build script: a named task declaration, the dependencies and
 * repositories closures, the maven calls inside repositories, and the url value of such a call.
 * The block finders delegate to ProjectParseHelper, and the results chain, e.g.
 * mavenRepoDeclarations output feeds getUrlAssignmentText.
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
 * Assuming we have a gradle task declaration of the following structure:
 * ```
 * task <taskName>(type: <type>) {
 *    <task-configuration>
 * }
 * ```
 */
fun GroovyPsiElement.childTaskWithName(taskName: String): GrMethodCall? {
    // Only direct children of this element are searched. For `task buildWar(type: War) {...}`, the
    // outer `task` statement's argument list holds the call `buildWar(...)`, which is what gets
    // returned. The first matching task wins, and null means none matched.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, GrApplicationStatement::class.java)
            .filter { it.callReference?.methodName == "task" }
            .mapNotNull { task ->
                // find a method call in the task arguments named `taskName`
                PsiTreeUtil.getChildrenOfTypeAsList(task.argumentList, GrMethodCall::class.java)
                        .firstOrNull { it.callReference?.methodName == taskName }
            }.firstOrNull()
}

fun GroovyFile.dependenciesClosableBlock(): GrClosableBlock? {
    return ProjectParseHelper.getMethodClosableBlock(this, "dependencies")
}

fun GroovyFile.repositoriesClosableBlock(): GrClosableBlock? {
    return ProjectParseHelper.getRepositoriesClosableBlock(this)
}

fun GroovyFile.mavenRepoDeclarations(): Array<GrMethodCallExpression> {
    // An empty array is returned when the script has no repositories block.
    return this.repositoriesClosableBlock()?.methodCalls("maven") ?: emptyArray()
}

/**
 * Assuming we have a groovy method call of the following structure:
 * ```
 * maven {
 *    url 'myRepoUrl'
 * }
 *
 * @return "myRepoUrl"
 */
fun GrMethodCallExpression.getUrlAssignmentText(): String? {
    // Only the first closure argument is inspected, so a url given other than inside a closure
    // yields null.
    val block = closureArguments.firstOrNull() as? GrClosableBlock ?: return null
    val valueElement = ProjectParseHelper.getMavenRepoUrlValue(block) ?: return null
    val elementText = valueElement.text
    if (elementText == null) return null
    // Surrounding quotes are stripped, so 'myRepoUrl' becomes myRepoUrl.
    return StringUtil.unquoteString(elementText)
}
