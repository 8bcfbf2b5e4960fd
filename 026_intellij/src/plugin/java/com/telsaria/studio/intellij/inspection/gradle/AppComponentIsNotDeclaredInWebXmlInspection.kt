/*
 * Finds the dependency declarations in a Gradle build script whose group is missing from a
 * web.xml's app components, and supplies the inspection whose visitor reports them. For each
 * declaration, the text of its first argument is unquoted and split on ':', and the trimmed first
 * part is looked up among the web.xml components.
 */
package com.telsaria.studio.intellij.inspection.gradle

import com.telsaria.studio.intellij.util.WebXmlParser
import com.intellij.openapi.util.text.StringUtil
import org.jetbrains.plugins.groovy.codeInspection.BaseInspection
import org.jetbrains.plugins.groovy.codeInspection.BaseInspectionVisitor
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression

/**
 * Declarations whose group cannot be extracted are kept out of the result, so they are never
 * reported. For example, a first argument of 'org.sample:core:1.0' gives the group org.sample, and
 * the call is returned only if that group is not among the declared components.
 */
fun WebXmlParser.findUndeclaredAppComponents(appComponentDeclarationsPsi: List<GrMethodCallExpression>): Set<GrMethodCallExpression> {
    val declaredAppComponents = this.getAppComponents()
    val undeclaredComponents = appComponentDeclarationsPsi.filterTo(ArrayList<GrMethodCallExpression>()) {
        val appComponentDeclaredGroup = it.getFirstArgument()?.getGroupName()
        appComponentDeclaredGroup != null && !declaredAppComponents.contains(appComponentDeclaredGroup)
    }
    return undeclaredComponents.toSet()
}

/**
 * Any failure gives null instead of an exception, including first() throwing on a call with no
 * arguments.
 */
private fun GrMethodCallExpression.getFirstArgument() = try {
    this.argumentList.allArguments.first().text
} catch (e: Throwable) {
    null
}

/**
 * The group part of a quoted "group:name:version" dependency notation.
 */
private fun String.getGroupName() = try {
    // For example, 'org.sample:core:1.0' is unquoted, split into [org.sample, core, 1.0] and
    // returns org.sample; a string with no colon returns the whole trimmed string.
    StringUtil.unquoteString(this).split(":").first().trim()
} catch (e: Throwable) {
    null
}

/**
 * Reports the app components of a build script's top-level dependencies that a web.xml does not declare, through
 * AppComponentIsNotDeclaredInWebXmlVisitor.
 */
class AppComponentIsNotDeclaredInWebXmlInspection : BaseInspection() {
    override fun buildVisitor(): BaseInspectionVisitor = AppComponentIsNotDeclaredInWebXmlVisitor()
}
