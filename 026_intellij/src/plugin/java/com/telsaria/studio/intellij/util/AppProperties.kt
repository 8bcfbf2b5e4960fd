/*
 * Project extensions giving the app-properties classpath from the parser CubaModule returns for
 * the WEB or CORE module, or null without a parser.
 */
package com.telsaria.studio.intellij.util

import com.telsaria.studio.backend.util.intellij.CubaModule
import com.intellij.openapi.project.Project

val Project.webAppPropertiesClasspath: String?
    get() {
        val parser = CubaModule.WEB.webXmlParser(this)
        return parser?.appPropertiesClassPath
    }

val Project.appPropertiesClasspath: String?
    get() {
        val parser = CubaModule.CORE.webXmlParser(this)
        return parser?.appPropertiesClassPath
    }
