/*
 * Reports whether a Groovy build script enables the JUnit platform. It walks PSI children in a
 * fixed chain: the all-modules configure block, its first closure, a call whose first child reads
 * test, that call's first closure, then a call whose text contains useJUnitPlatform(. A break at
 * any step yields false.
 */
package com.telsaria.studio.backend.pm

import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl

object ProjectParseHelperKt {

    fun hasUseJUnitSetting(buildGradleFile: GroovyFileImpl): Boolean {
        val configureAllModulesBlock = ProjectParseHelper.getConfigureAllModulesBlock(buildGradleFile)
            .orElse(null) ?: return false

        val allModulesPsiElement = configureAllModulesBlock.children.firstOrNull {
            it is GrClosableBlock
        } ?: return false

        val testPsiElement = allModulesPsiElement.children.firstOrNull {
            it is GrMethodCallExpression && it.firstChild?.text == "test"
        }

        val setJUnitPlatformPsiElement = testPsiElement
            ?.children?.firstOrNull {
                it is GrClosableBlock
            }
            ?.children?.firstOrNull {
                // Matching is by substring, so useJUnitPlatform may carry arguments; only the
                // first closure under test is searched.
                it is GrMethodCallExpression && it.text.contains("useJUnitPlatform(")
            } ?: return false

        return true
    }
}
