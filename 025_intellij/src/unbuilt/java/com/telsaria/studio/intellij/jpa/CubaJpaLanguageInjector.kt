/*
 * Injects the JPAQL language into query strings, but only in modules that carry a facet named JPA.
 * After checking the host and the module, getLanguagesToInject takes one of two paths by file
 * type. XML text inside a query tag goes through the tag patterns. Other strings are matched
 * through UAST against the listed query APIs. Both paths pass a range within the host to addPlace,
 * with no prefix or suffix.
 */
package com.telsaria.studio.intellij.jpa

import com.telsaria.studio.backend.metadata.CubaWindows
import com.intellij.facet.Facet
import com.intellij.facet.FacetManager
import com.intellij.lang.Language
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.util.TextRange
import com.intellij.patterns.ElementPattern
import com.intellij.patterns.PsiJavaPatterns
import com.intellij.patterns.StandardPatterns
import com.intellij.patterns.XmlElementPattern
import com.intellij.patterns.XmlPatterns
import com.intellij.patterns.uast.UastPatterns
import com.intellij.psi.InjectedLanguagePlaces
import com.intellij.psi.LanguageInjector
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.impl.source.xml.XmlTextImpl
import com.intellij.psi.xml.XmlFile
import org.jetbrains.uast.toUElement

class CubaJpaLanguageInjector : LanguageInjector {
    companion object {
        private const val JPAQL_ID = "JPAQL"

        /**
         * Each alternative matches a string expression passed as argument 0 to a call, method or
         * constructor of one listed class. A host matching any one alternative gets injected.
         */
        private val UAST_INJECT_PATTERNS: ElementPattern<*> =
                UastPatterns.injectionHostUExpression(false)
                    .callParameter(0, "setQueryString".methodOfClass("com.telsaria.cuba.core.global.LoadContext"))
                    .or(UastPatterns.injectionHostUExpression(false)
                        .methodCallParameter(0, PsiJavaPatterns.psiMethod()
                            .definedInClass("com.telsaria.cuba.core.global.LoadContext")
                            .withName("createQuery")))

                    // LoadContext.Query constructor
                    .or(UastPatterns.injectionHostUExpression(false)
                            .constructorParameter(0, "com.telsaria.cuba.core.global.LoadContext.Query"))

                    // DataManager#loadValue, DataManager#loadValues
                    .or(UastPatterns.injectionHostUExpression(false)
                        .callParameter(0, setOf("loadValue", "loadValues")
                                .methodsOfClass("com.telsaria.cuba.core.global.DataManager")))

                    // ValueLoadContext#createQuery, ValueLoadContext#setQueryString
                    .or(UastPatterns.injectionHostUExpression(false)
                        .callParameter(0,
                                setOf("createQuery", "setQueryString")
                                    .methodsOfClass("com.telsaria.cuba.core.global.ValueLoadContext")))

                    // EntityManager#createQuery
                    .or(UastPatterns.injectionHostUExpression(false)
                            .callParameter(0, "createQuery"
                                .methodOfClass("com.telsaria.cuba.core.EntityManager")))

                    // Query#setQueryString
                    .or(UastPatterns.injectionHostUExpression(false)
                            .callParameter(0, "setQueryString"
                                .methodOfClass("com.telsaria.cuba.core.Query")))

                    // FluentLoader#query
                    .or(UastPatterns.injectionHostUExpression(false)
                            .callParameter(0, "query"
                                .methodOfClass("com.telsaria.cuba.core.global.FluentLoader")))

                    // DataLoader#setQuery
                    .or(UastPatterns.injectionHostUExpression(false)
                            .callParameter(0, "setQuery"
                                .methodOfClass("com.telsaria.cuba.gui.model.DataLoader")))

    /**
     * Matches on local name only, so a namespace prefix on the query tag does not matter.
     */
    private val QUERY_TAG_PATTERN =
            XmlPatterns.xmlTag().withLocalName("query")

    /**
     * Accepts text directly inside a query tag whose parent is a datasource tag from
     * CubaWindows.DATASOURCE_CLASSES, or a loader, suggestionField or suggestionPickerField tag.
     * For example, query under loader matches, while query under any other tag does not.
     */
    private val XML_PATTERNS: XmlElementPattern.XmlTextPattern =
            XmlPatterns.xmlText()
                .withParent(
                    QUERY_TAG_PATTERN.withParent(
                        XmlPatterns.xmlTag()
                            .withLocalName(
                                StandardPatterns.string().oneOf(
                                        CubaWindows.DATASOURCE_CLASSES.keys
                                                + "loader"
                                                + "suggestionField"
                                                + "suggestionPickerField")
                            )
                    )
                )
    }

    /**
     * Resolved lazily, so the JPAQL lookup happens on the first injection rather than at
     * construction. The !! throws if no language with that id is registered.
     */
    private val language: Language by lazy {
        Language.findLanguageByID(JPAQL_ID)!!
    }

    override fun getLanguagesToInject(host: PsiLanguageInjectionHost, injectionPlacesRegistrar: InjectedLanguagePlaces) {
        if (!host.isValidHost) return
        if (host.containingFile == null) return

        val module = ModuleUtilCore.findModuleForPsiElement(host)
        // Files outside a module, or in a module lacking a JPA-named facet, get no injection.
        if (module == null || !hasJpaFacet(module)) {
            return
        }

        // XML files go through the tag patterns, and every other file goes through UAST
        // conversion.
        if (host.containingFile is XmlFile) {
            val range = getXmlInject(host)
            if (range != null) {
                injectionPlacesRegistrar.inject(range = range)
            }
        } else {
            val range = getUastInject(host)
            if (range != null) {
                injectionPlacesRegistrar.inject(range)
            }
        }
    }

    private fun hasJpaFacet(module: Module) : Boolean {
        // Matches by facet name rather than type, so only a facet named exactly JPA counts.
        return FacetManager.getInstance(module).allFacets.mapTo(mutableSetOf(), Facet<*>::getName).contains("JPA")
    }

    private fun InjectedLanguagePlaces.inject(
            range: TextRange,
            prefix: String? = null) {
        // The prefix defaults to null and the suffix is always null, so the injected text is
        // exactly the range.
        addPlace(language, range, prefix, null)
    }

    private fun getXmlInject(host: PsiLanguageInjectionHost): TextRange? {
        if (host is XmlTextImpl
                && XML_PATTERNS.accepts(host)
                && host.text.isNotBlank()) {
            // Returns cdataInterior as the injection range, relative to the host text.
            return host.cdataInterior
        }
        return null
    }

    private fun getUastInject(host: PsiLanguageInjectionHost): TextRange? {
        // toUElement yields null when the host has no UAST form, and then nothing is injected.
        val target = host.toUElement()
        if (target == null || !UAST_INJECT_PATTERNS.accepts(target)) {
            return null
        }
        // skip the enclosing quotes of the string literal, three for a raw string
        val quoteLen = if (host.text.startsWith("\"\"\"")) 3 else 1
        // For example, "select e" has host text length 10, which gives the range 1..9. A raw
        // string """abc""" has length 9, which gives 3..6.
        return TextRange(quoteLen, host.textRange.length - quoteLen)
    }
}
