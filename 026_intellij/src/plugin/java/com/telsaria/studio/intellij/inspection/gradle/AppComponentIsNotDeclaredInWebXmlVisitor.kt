/*
 * Runs on each closure in a .gradle Groovy file and acts only when the closure is the block of a
 * top-level call whose name contains "dependencies". It collects the method calls directly inside
 * that block and checks them against two sources. The first is the web.xml of every module in both
 * webXmlCubaModules and the project's cubaModules. The second is the web.xml named by the last
 * webXmlPath assignment inside the build-war task's closures. A web.xml that cannot be loaded puts
 * a warning on the dependencies call, and each undeclared component gets a warning at its own
 * declaration.
 */
package com.telsaria.studio.intellij.inspection.gradle

import com.telsaria.studio.backend.model.studioProject
import com.telsaria.studio.backend.pm.gradle.findAssignmentExpression
import com.telsaria.studio.backend.pm.gradle.getBuildWarTask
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
import com.intellij.psi.util.childrenOfType
import com.intellij.util.containers.nullize
import java.nio.file.Paths
import org.jetbrains.plugins.groovy.codeInspection.BaseInspectionVisitor
import org.jetbrains.plugins.groovy.lang.psi.GroovyFile
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrAssignmentExpression
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrMethodCall
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression

class AppComponentIsNotDeclaredInWebXmlVisitor : BaseInspectionVisitor() {

    override fun visitClosure(closure: GrClosableBlock) {
        val gradleFile = closure.containingFile
        // Skips other Groovy files, such as settings scripts with another extension, before any
        // further work is done.
        if (gradleFile !is GroovyFile || !FileUtilRt.extensionEquals(gradleFile.name, "gradle"))
            return

        super.visitClosure(closure)

        // Strict lookup, so the closure itself is never returned; this gives the nearest enclosing
        // call, whose closure argument is being visited.
        val dependenciesMethodCall = PsiTreeUtil.getParentOfType(closure, GrMethodCall::class.java, true) ?: return
        val invokedExpressionName = dependenciesMethodCall.invokedExpression.text
        // This is a substring match on the invoked text, so any call name containing
        // "dependencies" passes.
        if (!invokedExpressionName.contains("dependencies")) return

        val parentContainer = dependenciesMethodCall.parent
        // Only calls whose parent is the file itself are checked, so dependencies blocks nested in
        // other blocks are ignored.
        if (parentContainer !is PsiFile) return

        // Only the first closure argument is searched, and only its direct method-call children
        // count; nullize turns an empty list into null, so a block with no declarations stops
        // here.
        val dependencyDeclarations = dependenciesMethodCall.childrenOfType<GrClosableBlock>().first().childrenOfType<GrMethodCallExpression>().nullize()
                ?: return

        // The two checks are independent, so the same declaration can be warned about once per
        // module and once more for the build-war web.xml.
        checkModulesWebXml(dependencyDeclarations, dependenciesMethodCall)

        checkSingleWarWebXml(dependencyDeclarations, gradleFile, dependenciesMethodCall)
    }

    private fun checkModulesWebXml(appComponentDeclarationsPsi: List<GrMethodCallExpression>,
                                     dependenciesMethodCall: GrMethodCall) {
        val project = dependenciesMethodCall.project

        val cubaModules = project.cubaModules
        val webXmlWebModules = webXmlCubaModules

        // Intersection
        val modulesWithWebXml = webXmlWebModules
                .filterTo(ArrayList()) { cubaModules.contains(it) }

        // Iterates in the order of webXmlCubaModules, restricted to modules the project also has.
        for (webModule in modulesWithWebXml) {
            val webXmlParser = webModule.webXmlParser(project)
            // A module whose web.xml cannot be loaded gets one warning on the dependencies call,
            // and the loop moves on to the remaining modules.
            if (webXmlParser == null) {
                registerError(dependenciesMethodCall, "The app components must be registered in 'web.xml' of '${webModule.moduleName}' module which is not found", null, ProblemHighlightType.WARNING)
                continue
            }

            val undeclaredAppComponents = webXmlParser.findUndeclaredAppComponents(appComponentDeclarationsPsi)

            for (undeclaredAppComponent in undeclaredAppComponents) {
                registerUndeclaredComponent(webModule, undeclaredAppComponent)
            }
        }

    }

    private fun checkSingleWarWebXml(appComponentDeclarationsPsi: List<GrMethodCallExpression>,
                                     gradleFile: GroovyFile,
                                     dependenciesMethodCall: GrMethodCall) {
        // Without a build-war task, or if it has no closure arguments, this check ends silently.
        val buildWarTask = gradleFile.getBuildWarTask() ?: return

        val buildWarClosures = buildWarTask.closureArguments ?: return

        val webXmlPathAssignmentExpressions = arrayListOf<GrAssignmentExpression>()
        buildWarClosures.forEach {
            webXmlPathAssignmentExpressions.addAll(it.findAssignmentExpression("webXmlPath"))
        }

        // Assignments are gathered across all closures in order, and only the last one is used.
        val webXmlPathAssignment = webXmlPathAssignmentExpressions.lastOrNull()
        if (webXmlPathAssignment == null) return

        val webXmlPathAssignmentRValue = webXmlPathAssignment.rValue
        if (webXmlPathAssignmentRValue == null) return

        val webXmlPathAssignmentRValueText = webXmlPathAssignmentRValue.text
        if (webXmlPathAssignmentRValueText == null) return

        // The quotes around the assigned string are stripped; a non-literal right-hand side keeps
        // its raw expression text.
        val webXmlPath = StringUtil.unquoteString(webXmlPathAssignmentRValueText)
        if (webXmlPath == null) return
        val project = gradleFile.project
        // The path is joined onto the studio project's path.
        val xmlPath = Paths.get(project.studioProject().path, webXmlPath)

        val webXmlParser = WebXmlParser.Factory.createFromPath(project, xmlPath)
        // When the file cannot be loaded, both the assignment and the dependencies call are
        // flagged, and no per-component checks run.
        if (webXmlParser == null) {
            registerError(webXmlPathAssignment, "File is not found", null, ProblemHighlightType.WARNING)
            registerError(dependenciesMethodCall, "App components must be declared in '$webXmlPath' which is not found", null, ProblemHighlightType.WARNING)
            return
        }

        val undeclaredAppComponents = webXmlParser.findUndeclaredAppComponents(appComponentDeclarationsPsi)

        for (undeclaredAppComponent in undeclaredAppComponents) {
            registerError(undeclaredAppComponent, "App Component must be declared in the '$webXmlPath'", null, ProblemHighlightType.WARNING)
        }
    }

    /**
     * Used only for the per-module check; its message names the module whose web.xml lacks the
     * component.
     */
    private fun registerUndeclaredComponent(module: CubaModule, undeclaredAppComponent: PsiElement) {
        val warningMessage = "App Component must be declared in the 'appComponents' context parameter in 'web.xml' of '${module.moduleName}' module"
        registerError(undeclaredAppComponent, warningMessage, null, ProblemHighlightType.WARNING)
    }

}
