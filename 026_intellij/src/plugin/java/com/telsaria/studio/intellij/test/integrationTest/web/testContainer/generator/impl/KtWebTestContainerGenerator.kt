/*
 * Points the inherited web test container generator at the Kotlin template, so the containers it
 * generates come out as Kotlin source.
 */
package com.telsaria.studio.intellij.test.integrationTest.web.testContainer.generator.impl

import com.telsaria.studio.intellij.test.integrationTest.web.testContainer.generator.WebTestContainerGenerator
import com.intellij.openapi.project.Project

class KtWebTestContainerGenerator(project: Project) : WebTestContainerGenerator(project) {
    override val fileTemplateName = "Kotlin Web Test Container.kt"
}
