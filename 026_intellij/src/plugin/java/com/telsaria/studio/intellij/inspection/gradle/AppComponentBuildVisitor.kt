/*
 * Checks the app components listed in a Gradle script's top-level dependencies block against
 * web.xml files and warns about any that are not declared there. A closure visit passes only when
 * the script has the .gradle extension, the closure's nearest enclosing call text contains
 * "dependencies", and that call sits directly in the file. The method calls directly inside the
 * first closure of that call are taken as the component declarations. These are checked first
 * against the web.xml of each project module that has one, and then against the web.xml path set
 * in the build war task. No state is kept between visits, and every finding is reported as a
 * warning through registerError.
 */
package com.telsaria.studio.intellij.inspection.gradle

import com.telsaria.studio.backend.model.studioProject
import com.telsaria.studio.backend.pm.gradle.getBuildWarTask
import com.telsaria.studio.backend.pm.gradle.findAssignmentExpression
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.cubaModules
import com.telsaria.studio.backend.util.intellij.webXmlCubaModules
import com.telsaria.studio.intellij.util.WebXmlParser
import com.telsaria.studio.intellij.util.webXmlParser
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.containers.nullize
import java.nio.file.Paths
import org.jetbrains.plugins.groovy.codeInspection.BaseInspectionVisitor
import org.jetbrains.plugins.groovy.lang.psi.GroovyFile
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrAssignmentExpression
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrMethodCall
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression

class AppComponentBuildVisitor : BaseInspectionVisitor() {

    /**
     * Scripts with any other extension return here before the base visitor runs, so nested
     * closures in them are not visited either.
     */
    override fun visitClosure(closure: GrClosableBlock) {
        val gradleFile = closure.containingFile as? GroovyFile ?: return

        if (!FileUtilRt.extensionEquals(gradleFile.name, "gradle")) {
            return
        }
        super.visitClosure(closure)

        // Strict lookup, so the result is the nearest call enclosing the closure, never the
        // closure itself.
        val dependenciesMethodCall = PsiTreeUtil.getParentOfType(closure, GrMethodCall::class.java, true) ?: return
        // This is a substring match on the invoked expression's text, not an exact name
        // comparison.
        if (!dependenciesMethodCall.invokedExpression.text.contains("dependencies")) {
            return
        }
        // only the top-level 'dependencies' block is checked
        if (dependenciesMethodCall.parent !is PsiFile) {
            return
        }
        // The first closure child of the call is taken as the dependencies body.
        val propertyDeclarationClosures = PsiTreeUtil.getChildrenOfTypeAsList(dependenciesMethodCall, GrClosableBlock::class.java).first()

        // Only direct children are collected, so calls nested deeper inside those calls are not
        // treated as declarations.
        val appComponentDeclarationsPsi = PsiTreeUtil.getChildrenOfTypeAsList(propertyDeclarationClosures,
                GrMethodCallExpression::class.java)

        // nullize turns an empty list into null, so a dependencies block with no calls skips both
        // checks.
        val nullableAppComponentDeclarations = appComponentDeclarationsPsi.nullize() ?: return

        checkModulesWebXml(nullableAppComponentDeclarations, dependenciesMethodCall)
        checkSingleWarWebXml(nullableAppComponentDeclarations, gradleFile, dependenciesMethodCall)
    }

    private fun checkModulesWebXml(appComponentDeclarationsPsi: List<GrMethodCallExpression>,
        dependenciesMethodCall: GrMethodCall) {
        // Only modules that appear both in the web.xml module list and among the project's modules
        // are checked.
        val modules = dependenciesMethodCall.project.cubaModules
        val webXmlModules = webXmlCubaModules

        for (webXmlModule in webXmlModules.filter { it in modules }) {
            // A null parser means that module's web.xml could not be found, and the warning is
            // then attached to the whole dependencies call.
            val webXmlFile = webXmlModule.webXmlParser(dependenciesMethodCall.project)
            if (webXmlFile == null) {
                registerError(dependenciesMethodCall, "The app components must be registered in " +
                        "'web.xml' of '${webXmlModule.moduleName}' module which is not found",
                        null, ProblemHighlightType.WARNING)
            } else {
                webXmlFile.findUndeclaredAppComponents(appComponentDeclarationsPsi).forEach { element ->
                    registerUndeclaredComponent(webXmlModule, element)
                }
            }
        }
    }

    private fun checkSingleWarWebXml(appComponentDeclarationsPsi: List<GrMethodCallExpression>,
                                     gradleFile: GroovyFile, dependenciesMethodCall: GrMethodCall) {
        // If there is no build war task, or the task has no closure arguments, this check is
        // skipped.
        val buildWarTask = gradleFile.getBuildWarTask() ?: return
        val buildWarClosables = buildWarTask.closureArguments ?: return
        val webXmlPropertyValues = mutableListOf<GrAssignmentExpression>()

        buildWarClosables.forEach { closure ->
            webXmlPropertyValues.addAll(closure.findAssignmentExpression("webXmlPath"))
        }

        // When several closures assign webXmlPath, the last assignment found is the one used.
        val webXmlRelativePathExpression = webXmlPropertyValues.lastOrNull() ?: return
        // Surrounding quotes are stripped, so 'web/web.xml' becomes web/web.xml, and an assignment
        // with no right side ends the check.
        val webXmlRelativePath = StringUtil.unquoteString(webXmlRelativePathExpression.rValue?.text ?: return)

        // The path from the script is taken as relative to the studio project's root path.
        val webXmlAbsolutePath = Paths.get(gradleFile.project.studioProject().path,
                webXmlRelativePath)

        val webXmlParser = WebXmlParser.Factory.createFromPath(gradleFile.project, webXmlAbsolutePath)

        // A missing file produces two warnings: one on the webXmlPath assignment and one on the
        // dependencies call that needs it.
        if (webXmlParser == null) {
            registerError(webXmlRelativePathExpression, "File is not found", null, ProblemHighlightType.WARNING)
            registerError(dependenciesMethodCall, "App components must be declared in '$webXmlRelativePath' " +
                    "which is not found", null, ProblemHighlightType.WARNING)
        } else {
            webXmlParser.findUndeclaredAppComponents(appComponentDeclarationsPsi).forEach {
                registerError(it, "App Component must be declared in the '$webXmlRelativePath'", null,
                        ProblemHighlightType.WARNING)

            }
        }
    }

    private fun registerUndeclaredComponent(cubaModule: CubaModule, component: PsiElement) {
        registerError(component, "App Component must be declared in the 'appComponents' context parameter " +
                "in 'web.xml' of '${cubaModule.moduleName}' module", null, ProblemHighlightType.WARNING)
    }
}
