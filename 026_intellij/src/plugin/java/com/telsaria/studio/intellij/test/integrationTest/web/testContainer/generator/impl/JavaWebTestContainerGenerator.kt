/*
 * Points the inherited web test container generator at the Java template, so the containers it
 * generates come out as Java source.
 */
package com.telsaria.studio.intellij.test.integrationTest.web.testContainer.generator.impl

import com.telsaria.studio.intellij.test.integrationTest.web.testContainer.generator.WebTestContainerGenerator
import com.intellij.openapi.project.Project

class JavaWebTestContainerGenerator(project: Project) : WebTestContainerGenerator(project) {
    override val fileTemplateName = "Web Test Container.java"
}
