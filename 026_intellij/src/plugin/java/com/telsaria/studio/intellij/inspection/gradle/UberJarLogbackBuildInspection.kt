package com.telsaria.studio.intellij.inspection.gradle

import org.jetbrains.plugins.groovy.codeInspection.BaseInspection
import org.jetbrains.plugins.groovy.codeInspection.BaseInspectionVisitor

/**
 * Reports a buildUberJar task whose logbackConfigurationFile is no XML file of the project, through
 * UberJarLogbackBuildVisitor.
 */
class UberJarLogbackBuildInspection : BaseInspection() {
    override fun buildVisitor(): BaseInspectionVisitor = UberJarLogbackBuildVisitor()
}
