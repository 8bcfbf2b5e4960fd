/*
 * Injects the JPAQL language into string hosts, but only in modules that have a facet named "JPA".
 * In XML files there are two cases. Query text under loader, datasource or jpql tags gets its
 * whole interior injected. Text of where and join tags in the condition namespace gets a prefix
 * rebuilt from an existing JPQL tree, so the fragment parses in context. In other files, string
 * literals matched by UAST call patterns are injected between their quotes. The condition path
 * only works after the query text has already been injected, because getInjectedQueryExpr reads
 * that tree back through InjectedLanguageManager.
 */
package com.telsaria.studio.intellij.jpa

import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.backend.su.AppStudioUtils
import com.telsaria.studio.backend.util.CubaXmlUtil
import com.intellij.facet.FacetManager
import com.intellij.jpa.ql.QlFile
import com.intellij.jpa.ql.psi.QlQueryExpression
import com.intellij.lang.Language
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.util.TextRange
import com.intellij.patterns.ElementPattern
import com.intellij.patterns.PsiMethodPattern
import com.intellij.patterns.StandardPatterns
import com.intellij.patterns.XmlPatterns
import com.intellij.patterns.uast.UastPatterns
import com.intellij.psi.InjectedLanguagePlaces
import com.intellij.psi.LanguageInjector
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.impl.source.xml.XmlTextImpl
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import org.jetbrains.uast.toUElement

class CubaJpaLanguageInjector : LanguageInjector {

    companion object {
        /**
         * Language id looked up lazily by the language property.
         */
        private const val JPAQL_ID = "JPAQL"
        /**
         * Namespace that where and join condition tags must carry; the query patterns below ignore
         * namespaces.
         */
        private const val JPQL_CONDITION_NS = "http://schemas.telsaria.com/cuba/screen/jpql_condition.xsd"

        /**
         * Accepts a host expression when it is argument 0 of any of the nested alternatives: named
         * methods of LoadContext, ValueLoadContext, DataManager, EntityManager, Query,
         * FluentLoader and DataLoader, any LoadContext method, or the LoadContext.Query
         * constructor.
         */
        private val UAST_INJECT_PATTERNS =
            or(
                or(
                    or(
                        or(
                            or(
                                or(
                                    or(
                                        or(
                                            UastPatterns.injectionHostUExpression(false)
                                                .callParameter(
                                                    0,
                                                    methodOfClass(
                                                        "setQueryString",
                                                        "com.telsaria.cuba.core.global.LoadContext"
                                                    )
                                                ),
                                            UastPatterns.injectionHostUExpression(false)
                                                .methodCallParameter(
                                                    0,
                                                    PsiMethodPattern()
                                                        .definedInClass("com.telsaria.cuba.core.global.LoadContext")
                                                )
                                        ),
                                        UastPatterns.injectionHostUExpression(false)
                                            .constructorParameter(0, "com.telsaria.cuba.core.global.LoadContext.Query")
                                    ),
                                    UastPatterns.injectionHostUExpression(false)
                                        .callParameter(
                                            0,
                                            methodsOfClass(
                                                setOf("loadValue", "loadValues"),
                                                "com.telsaria.cuba.core.global.DataManager"
                                            )
                                        )
                                ),
                                UastPatterns.injectionHostUExpression(false)
                                    .callParameter(
                                        0,
                                        methodsOfClass(
                                            setOf("createQuery", "setQueryString"),
                                            "com.telsaria.cuba.core.global.ValueLoadContext"
                                        )
                                    )
                            ),
                            UastPatterns.injectionHostUExpression(false)
                                .callParameter(
                                    0,
                                    methodOfClass("createQuery", "com.telsaria.cuba.core.EntityManager")
                                )
                        ),
                        UastPatterns.injectionHostUExpression(false)
                            .callParameter(0, methodOfClass("setQueryString", "com.telsaria.cuba.core.Query"))
                    ),
                    UastPatterns.injectionHostUExpression(false)
                        .callParameter(0, methodOfClass("query", "com.telsaria.cuba.core.global.FluentLoader"))
                ),
                UastPatterns.injectionHostUExpression(false)
                    .callParameter(0, methodOfClass("setQuery", "com.telsaria.cuba.gui.model.DataLoader"))
            )

        /**
         * Matches by local name only and is reused by getConditionInjectInfo to locate the
         * enclosing query tag of a condition.
         */
        private val QUERY_TAG_PATTERN =
            XmlPatterns.xmlTag().withLocalName("query")
        /**
         * Text directly inside a query tag whose parent's local name is a DATASOURCE_CLASSES key,
         * loader, suggestionField or suggestionPickerField, or text directly inside a jpql tag.
         */
        private val XML_PATTERNS =
            or(
                XmlPatterns.xmlText()
                    .withParent(
                        QUERY_TAG_PATTERN.withParent(
                            XmlPatterns.xmlTag().withLocalName(
                                StandardPatterns.string().oneOf(
                                    CubaWindows.DATASOURCE_CLASSES.keys + "loader" + "suggestionField" + "suggestionPickerField"
                                )
                            )
                        )
                    ),
                XmlPatterns.xmlText().withParent(
                    XmlPatterns.xmlTag().withLocalName("jpql")
                )
            )

        private val LOADER_WHERE_PATTERN = XmlPatterns.xmlText()
            .withParent(
                XmlPatterns.xmlTag().withNamespace(JPQL_CONDITION_NS).withLocalName("where")
            )
        private val LOADER_JOIN_PATTERN = XmlPatterns.xmlText()
            .withParent(
                XmlPatterns.xmlTag().withNamespace(JPQL_CONDITION_NS).withLocalName("join")
            )
    }

    /**
     * The !! throws when no language with this id is registered at the first injection.
     */
    private val language: Language by lazy { Language.findLanguageByID(JPAQL_ID)!! }

    override fun getLanguagesToInject(host: PsiLanguageInjectionHost, injectionPlacesRegistrar: InjectedLanguagePlaces) {
        if (!host.isValidHost) return
        if (!AppStudioUtils.b())
            return
        if (host.containingFile == null)
            return

        // Hosts that belong to no module get no injection.
        val module = ModuleUtilCore.findModuleForPsiElement(host) ?: return
        if (!hasJpaFacet(module))
            return

        // The three XML attempts need parent tags named query or jpql, where, and join
        // respectively, so at most one of them adds a place for a given host.
        if (host.containingFile is XmlFile){
            getXmlInject(host)?.let { inject(injectionPlacesRegistrar, it) }
            tryInjectJoinCondition(host, injectionPlacesRegistrar)
            tryInjectWhereCondition(host, injectionPlacesRegistrar)
        }else{
            getUastInject(host)?.let { inject(injectionPlacesRegistrar, it) }
        }
    }

    /**
     * Climbs from the condition's tag to the nearest ancestor matching QUERY_TAG_PATTERN. It then
     * takes that tag's first XmlTextImpl descendant and reads its injected query tree. It yields
     * null when any step fails, including when that text has no injection yet. For example, select
     * "select e", from "from Foo e" and no where give "select e from Foo e " with a trailing
     * space.
     */
    private fun getConditionInjectInfo(host: PsiLanguageInjectionHost, pattern: ElementPattern<*>): ConditionInjectInfo? {
        if (host !is XmlTextImpl || !pattern.accepts(host))
            return null

        val tag = PsiTreeUtil.getParentOfType(host, XmlTag::class.java)
            ?: return null
        val queryTag = CubaXmlUtil.findParentTag(tag, QUERY_TAG_PATTERN)
            ?: return null
        val queryTextTag = PsiTreeUtil.findChildOfType(queryTag, XmlTextImpl::class.java, true)
            ?: return null

        val queryExpr = getInjectedQueryExpr(queryTextTag) ?: return null
        val queryString = (queryExpr.selectClause?.text ?: "")+" "+(queryExpr.fromClause?.text ?: "")+" "+(queryExpr.whereClause?.text ?: "")
        return ConditionInjectInfo(host.cdataInterior, queryString, queryExpr)
    }

    /**
     * Returns the query of the first injected file that is a QlFile, or null when there are no
     * injected files or none is JPQL.
     */
    private fun getInjectedQueryExpr(queryTextElem: XmlTextImpl): QlQueryExpression? {
        val factory = InjectedLanguageManager.getInstance(queryTextElem.project)
        val files = factory.getInjectedPsiFiles(queryTextElem)
        return (files?.find { it.first is QlFile }?.first as? QlFile)
            ?.query
    }

    /**
     * Only the select and from clauses form the prefix, and the enclosing where clause is dropped.
     * For "select e from Foo e where e.a = 1", the prefix is "select e from Foo e join ".
     */
    private fun tryInjectJoinCondition(host: PsiLanguageInjectionHost, places: InjectedLanguagePlaces) {
        val conditionInjectInfo = getConditionInjectInfo(host, LOADER_JOIN_PATTERN)
            ?: return

        // The join fragment is parsed as if it followed " join " after the enclosing query's
        // select and from clauses.
        val query = conditionInjectInfo.query
        inject(places, conditionInjectInfo.place, (query.selectClause?.text ?: "") + " " + (query.fromClause?.text ?: "") + " join ")
    }

    /**
     * Picks the base query, then appends the condition with " where " when that query has no where
     * clause and " and " when it does. The range is the condition tag's CDATA interior.
     */
    private fun tryInjectWhereCondition(host: PsiLanguageInjectionHost, places: InjectedLanguagePlaces) {
        val conditionInjectInfo = getConditionInjectInfo(host, LOADER_WHERE_PATTERN)
            ?: return

        val place = conditionInjectInfo.place
        val query = conditionInjectInfo.query
        // The cast holds because getConditionInjectInfo returns non-null only for XmlTextImpl
        // hosts.
        val parentTag = (host as XmlTextImpl).getParentTag()
        // The preceding sibling of the where tag itself; its first text descendant is treated as a
        // query when it carries a JPQL injection.
        val prevQueryTag = PsiTreeUtil.getPrevSiblingOfType(parentTag, XmlTag::class.java)
        val prevQueryText = PsiTreeUtil.findChildOfType(prevQueryTag, XmlTextImpl::class.java)
        val prevQueryExpr = prevQueryText?.let { getInjectedQueryExpr(it) }
        // Prefer the query of the preceding sibling tag, fall back to the enclosing query
        val currentQuery = prevQueryExpr ?: query
        val mergeWord = if (currentQuery.whereClause == null) " where " else " and "
        // For "select e from Foo e where e.a = 1", the prefix becomes "select e from Foo e where
        // e.a = 1  and ". With no where clause, it becomes "select e from Foo e  where ".
        val baseText = (currentQuery.selectClause?.text ?: "") + " " + (currentQuery.fromClause?.text ?: "") + " " + (currentQuery.whereClause?.text ?: "")
        inject(places, place, baseText + ' '+ mergeWord)
    }

    /**
     * Detection is by facet name alone, so any facet named "JPA" counts, whatever its type.
     */
    private fun hasJpaFacet(module: Module): Boolean {
        val facetManager = FacetManager.getInstance(module)
        return facetManager.allFacets.any { it.getName() == "JPA" }
    }

    /**
     * The suffix is always null; only the condition injections pass a prefix.
     */
    private fun inject(places: InjectedLanguagePlaces, range: TextRange, prefix: String? = null) {
        places.addPlace(language, range, prefix, null)
    }

    /**
     * The whole CDATA interior of matching XML text is injected, with no prefix.
     */
    private fun getXmlInject(host: PsiLanguageInjectionHost): TextRange? {
        val xmlText = host as? XmlTextImpl
            ?: return null
        return if (XML_PATTERNS.accepts(xmlText)) xmlText.cdataInterior else null
    }

    /**
     * The UAST pattern is checked on the converted element, while the range is computed from the
     * host's own text and is relative to the host.
     */
    private fun getUastInject(host: PsiLanguageInjectionHost): TextRange? {
        val uexpr = host.toUElement()
            ?: return null
        // Range inside the surrounding quotes of the string literal
        val quoteLen = if (host.text.startsWith("\"\"\"")) 3 else 1
        // A triple-quoted literal skips 3 characters at each end, and any other host skips 1. For
        // example, "abc" of length 5 gives (1, 4), and """abc""" of length 9 gives (3, 6).
        return if (UAST_INJECT_PATTERNS.accepts(uexpr)) TextRange(quoteLen, host.textRange.length-quoteLen) else null
    }

}
