/*
 * Builds integration-test documentation URLs by prefixing a fixed page name with a base URL from
 * the documentation manager. The base is chosen on every call, so the platform version check runs
 * each time a link is requested. Middleware and web links differ only in the page name.
 */
package com.telsaria.studio.intellij.test.integrationTest.common.documentation.impl

import com.telsaria.studio.backend.util.PlatformVersion
import com.telsaria.studio.intellij.documentation.CubaDocumentationManager
import com.telsaria.studio.intellij.test.integrationTest.common.documentation.CubaTestsDocumentation
import com.telsaria.studio.intellij.test.integrationTest.testFrameworkExtension.SupportedTestFramework
import com.intellij.openapi.project.Project

class CubaTestsDocumentationImpl(private val project: Project) : CubaTestsDocumentation {

    /**
     * Fetched once at construction and reused for every link this service builds.
     */
    private val cubaDocumentationManager = CubaDocumentationManager.getInstance(project)

    // JUnit 5 on platforms older than 7.2 links to the 7.1 documentation
    private fun getDocumentationLinkBase(supportedTestFramework : SupportedTestFramework? = null) : String =
        if(supportedTestFramework == SupportedTestFramework.JUNIT5 && !PlatformVersion.platform_7_2_plus(project))
            /**
             * With !!, a null base URL throws a NullPointerException instead of producing a link
             * that starts with "null".
             */
            cubaDocumentationManager.getBaseDocumentationUrl("7.1")!!
        else
            cubaDocumentationManager.getBaseDocumentationUrl()!!
    override fun getMiddlewareDocumentationLink(forSpecifiedTestFramework: SupportedTestFramework?): String =
        createDocumentationLink("integration_tests_mw.html", forSpecifiedTestFramework)

    override fun getWebDocumentationLink(forSpecifiedTestFramework: SupportedTestFramework?): String =
        createDocumentationLink("integration_tests_client.html", forSpecifiedTestFramework)

    /**
     * This is plain concatenation with no separator added, so a base "B" gives
     * "Bintegration_tests_mw.html".
     */
    private fun createDocumentationLink(path: String, supportedTestFramework: SupportedTestFramework? = null) =
        "${getDocumentationLinkBase(supportedTestFramework)}$path"
}
