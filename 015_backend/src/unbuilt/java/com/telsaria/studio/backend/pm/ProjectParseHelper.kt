/*
 * Checks whether a Gradle build script's configure block for all modules contains a test closure
 * that calls useJUnitPlatform. It walks the block's closure, then the test call, then that call's
 * closure, and returns false as soon as any of these is missing.
 */
package com.telsaria.studio.backend.pm

import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl

object ProjectParseHelperKt {

    fun hasUseJUnitSetting(buildGradleFile: GroovyFileImpl): Boolean {
        // The helper returns an Optional, and orElse(null) turns absence into a false result.
        val configureBlock = ProjectParseHelper.getConfigureAllModulesBlock(buildGradleFile).orElse(null) ?: return false

        val configureAllModulesBlock = configureBlock.children.firstOrNull { it is GrClosableBlock } ?: return false

        val testBlockOption = configureAllModulesBlock.children.firstOrNull {
            // A call is treated as the test block when its first child's text is exactly "test".
            it is GrMethodCallExpression && it.firstChild?.text == "test"
        }
        val testBlock = testBlockOption?.children?.firstOrNull { it is GrClosableBlock } ?: return false

        // Matching on text means that useJUnitPlatform calls with arguments or closures also
        // count, but only direct children of the test closure are checked.
        return testBlock.children.any { children ->
            children is GrMethodCallExpression && children.text.contains("useJUnitPlatform(")
        }
    }
}
