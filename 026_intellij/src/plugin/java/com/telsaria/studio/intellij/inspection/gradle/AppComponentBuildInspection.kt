package com.telsaria.studio.intellij.inspection.gradle

import org.jetbrains.plugins.groovy.codeInspection.BaseInspection
import org.jetbrains.plugins.groovy.codeInspection.BaseInspectionVisitor

/**
 * Reports the app components of a build script's top-level dependencies that the modules' web.xml files (or the
 * single WAR's) do not declare, through AppComponentBuildVisitor.
 */
class AppComponentBuildInspection : BaseInspection() {
    override fun buildVisitor(): BaseInspectionVisitor = AppComponentBuildVisitor()
}
