/*
 * Warns when the logbackConfigurationFile set in a Gradle script's buildUberJar task does not
 * point to an XML file. A closure visit runs the check when the script has the .gradle extension
 * and the text of the closure's nearest enclosing call contains "buildUberJar". The value of the
 * last logbackConfigurationFile assignment across that call's closures is unquoted. It is then
 * resolved against the studio project's root path and looked up through the local file system and
 * PSI.
 */
package com.telsaria.studio.intellij.inspection.gradle

import com.telsaria.studio.backend.model.studioProject
import com.telsaria.studio.backend.pm.gradle.findAssignmentExpression
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlFile
import java.nio.file.Paths
import org.jetbrains.plugins.groovy.codeInspection.BaseInspectionVisitor
import org.jetbrains.plugins.groovy.lang.psi.GroovyFile
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrAssignmentExpression
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrMethodCall

class UberJarLogbackBuildVisitor : BaseInspectionVisitor() {

    override fun visitClosure(closure: GrClosableBlock) {
        val gradleFile = closure.containingFile as? GroovyFile ?: return

        if (FileUtilRt.extensionEquals(gradleFile.name, "gradle")) {
            super.visitClosure(closure)

            // Strict lookup: the result is the nearest enclosing call, never the closure itself.
            val uberJarTask = PsiTreeUtil.getParentOfType(closure, GrMethodCall::class.java, true) ?: return
            // This is a substring match on the call text, so any call whose text includes
            // buildUberJar qualifies.
            if (uberJarTask.invokedExpression.text.contains("buildUberJar")) {
                checkLogbackConfigurationFile(uberJarTask, gradleFile)
            }
        }
    }

    private fun checkLogbackConfigurationFile(uberJarTask: GrMethodCall, gradleFile: GroovyFile) {
        val closableArguments = uberJarTask.closureArguments
        val configurationFileAssignments = mutableListOf<GrAssignmentExpression>()

        closableArguments.forEach { closure ->
            configurationFileAssignments.addAll(closure.findAssignmentExpression("logbackConfigurationFile"))
        }

        // Later assignments win, so with two assignments only the second path is checked, and with
        // none nothing is reported.
        val configurationFileExpression = configurationFileAssignments.lastOrNull() ?: return
        val configurationFileRelativePath =
                StringUtil.unquoteString(configurationFileExpression.rValue?.text ?: return)

        val configurationFileFullPath= Paths.get(gradleFile.project.studioProject().path, configurationFileRelativePath)
        // Resolved through the virtual file system, so the lookup gives null when the file is not
        // present there (1.4.32's VirtualFileManager has no findFileByNioPath: the local file system looks the file up).
        val configurationXmlFile = LocalFileSystem.getInstance().findFileByIoFile(configurationFileFullPath.toFile())
                ?.let { PsiManager.getInstance(gradleFile.project).findFile(it) }
        // This warns both when no file exists at the path and when the file found there is not
        // parsed as XML.
        if (configurationXmlFile !is XmlFile) {
            registerError(configurationFileExpression, "File is not found", null, ProblemHighlightType.WARNING)
        }
    }
}
