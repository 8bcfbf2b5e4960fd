/*
 * Reads context parameters from a web.xml PSI file by parsing its document text once and querying
 * it with XPath bound to the Java EE default namespace. The factory and the CubaModule extensions
 * find the XmlFile in one of two ways. They look it up by filesystem path, or they scan the
 * application contexts for one whose web.xml lies in a module of the requested type. Each accessor
 * returns null or an empty list when the file has no text or the parameter is absent.
 */
package com.telsaria.studio.intellij.util

import com.telsaria.studio.backend.metadata.context.ApplicationContext
import com.telsaria.studio.backend.metadata.context.ApplicationContextService
import com.telsaria.studio.backend.util.StudioXml
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import net.sf.practicalxml.xpath.XPathWrapper
import org.w3c.dom.Document
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

class WebXmlParser(val file: XmlFile) {
    /**
     * The lazy delegate computes this once, so a null result from missing text is cached too, and
     * later edits to the file are not seen.
     */
    private val document: Document? by lazy {
        file.document?.text?.let(StudioXml::parse)
    }

    val appPropertiesClassPath: String?
        get() {
            val doc = document ?: return null
            val appPropertiesConfig =
                doc.getContextParam("appPropertiesConfig")
                    ?.trim() ?: return null
            // The first trimmed line that starts with "classpath:" wins. For
            // "classpath:com/app.properties" the split on ":" keeps the last piece,
            // "com/app.properties".
            return appPropertiesConfig
                    .lines()
                    .map { it.trim() }
                    .firstOrNull { it.startsWith(classpathPrefix) }
                    ?.split(":")
                    ?.last()
        }

    fun getAppComponents(): List<String> {
        val doc = document ?: return emptyList()
        val appComponents = doc.getContextParam("appComponents") ?: return emptyList()
        // Splits on whitespace runs and drops empty pieces, so "\n a  b\n" yields [a, b].
        return appComponents.split("\\s+".toRegex()).map(String::trim).filter(String::isNotEmpty)
    }

    companion object {
        private const val defaultWebXmlNamespace = "http://java.sun.com/xml/ns/javaee"
        private const val classpathPrefix = "classpath:"

        private fun webXmlXPath(expression: String): XPathWrapper {
            return XPathWrapper(expression)
                    .bindDefaultNamespace(defaultWebXmlNamespace)
        }

        private fun Document.evaluateXPathAsString(expression: String): String? {
            return webXmlXPath(expression)
                    .evaluateAsString(this)
        }

        private fun Document.getContextParam(paramName: String): String? {
            // The ":" prefixes select the default namespace bound in webXmlXPath. The parameter
            // name is inserted into the expression unescaped.
            return evaluateXPathAsString("/:web-app/:context-param[:param-name='$paramName']/:param-value")
        }
    }

    object Factory {
        /**
         * @param path - absolute path to web.xml
         */
        fun createFromPath(project: Project, path: Path): WebXmlParser? {
            // A file that is not XML yields null.
            val file = findPsiFile(project, path) as? XmlFile
            return file?.let(::WebXmlParser)
        }
    }
}

private fun findPsiFile(project: Project, nioPath: Path): PsiFile? {
    // VfsUtil.findFile without a refresh for VirtualFileManager.findFileByNioPath, which kotlin-compiler lacks
    val file = VfsUtil.findFile(nioPath, false) ?: return null
    return PsiManager.getInstance(project).findFile(file) as? XmlFile
}

fun CubaModule.getWebXml(project: Project): XmlFile? = findAppContext(project, this)?.webXml

private fun findAppContext(project: Project, moduleType: CubaModule): ApplicationContext? {
    // The reference carries the match out of the callback and stays empty, giving null, when no
    // context matches.
    val result = AtomicReference<ApplicationContext>()
    val projectFileIndex = ProjectRootManager.getInstance(project).fileIndex
    ApplicationContextService.getInstance(project).processContexts { ac ->
        val webXml = ac.webXml
        if (webXml != null) {
            val webXmlModule = projectFileIndex.getModuleForFile(webXml.virtualFile)
            if (CubaModuleManager.getInstance(project).checkModuleType(webXmlModule, moduleType)) {
                result.set(ac)
                // Returning false stops processing at the first match, while true moves on to the
                // next context.
                return@processContexts false
            }
        }
        true
    }
    return result.get()
}

fun CubaModule.webXmlParser(project: Project): WebXmlParser? {
    return getWebXml(project)?.let(::WebXmlParser)
}
