/*
 * Extension functions that map an IntelliJ TestFramework onto SupportedTestFramework by
 * upper-casing its name. They pick the matching extension implementation and decide whether the
 * framework is supported for a project. Only isSupported tolerates unknown names.
 */
package com.telsaria.studio.intellij.test.integrationTest.testFrameworkExtension

import com.telsaria.studio.backend.model.ProjectFiles
import com.telsaria.studio.backend.pm.ProjectParseHelperKt
import com.telsaria.studio.intellij.test.integrationTest.testFrameworkExtension.impl.JUnit4TestFrameworkCubaExtension
import com.telsaria.studio.intellij.test.integrationTest.testFrameworkExtension.impl.JUnit5TestFrameworkCubaExtension
import com.intellij.openapi.project.Project
import com.intellij.testIntegration.TestFramework

/**
 * An unknown framework name throws IllegalArgumentException from supportedFrameworkName, so check
 * isSupported first.
 */
fun TestFramework.getCubaExtension(project: Project): TestFrameworkCubaExtension {
    return when (supportedFrameworkName) {
        SupportedTestFramework.JUNIT4 -> JUnit4TestFrameworkCubaExtension(project)
        SupportedTestFramework.JUNIT5 -> JUnit5TestFrameworkCubaExtension(project)
    }
}

val TestFramework.supportedFrameworkName: SupportedTestFramework
    get() = SupportedTestFramework.valueOf(name.toUpperCase())


/**
 * "JUnit4" becomes JUNIT4 and yields true. A name with no matching constant throws in valueOf and
 * yields false.
 */
fun TestFramework.isSupported(project: Project): Boolean = try {
    val frameworkName = SupportedTestFramework.valueOf(name.toUpperCase())
    when (frameworkName) {
        // JUnit 5 counts only when the build script enables it
        SupportedTestFramework.JUNIT5 -> {
            // With no build.gradle the safe call gives null, null == true is false, and JUnit 5 is
            // reported unsupported.
            ProjectFiles.getInstance(project).buildGradle?.let { ProjectParseHelperKt.hasUseJUnitSetting(it) } == true
        }
        else -> true
    }
} catch (e: IllegalArgumentException) {
    false
}
