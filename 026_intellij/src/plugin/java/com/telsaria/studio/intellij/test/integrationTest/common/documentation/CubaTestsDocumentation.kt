/*
 * Project service contract that supplies middleware and web integration-test documentation URLs,
 * optionally tuned to a test framework; getInstance fetches the registered implementation.
 */
package com.telsaria.studio.intellij.test.integrationTest.common.documentation

import com.telsaria.studio.intellij.test.integrationTest.testFrameworkExtension.SupportedTestFramework
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

interface CubaTestsDocumentation {

    /**
     * A null framework argument leaves the choice of documentation base entirely to the
     * implementation.
     */
    fun getMiddlewareDocumentationLink(forSpecifiedTestFramework : SupportedTestFramework?) : String
    fun getWebDocumentationLink(forSpecifiedTestFramework : SupportedTestFramework?) : String

    companion object {
        fun getInstance(project: Project) : CubaTestsDocumentation {
            return project.service()
        }
    }
}
