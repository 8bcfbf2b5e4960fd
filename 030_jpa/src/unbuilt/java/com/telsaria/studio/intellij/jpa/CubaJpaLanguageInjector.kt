/*
 * Injects the JPAQL language into query strings, but only in modules that have a facet named
 * "JPA". getLanguagesToInject checks the host and its module, then branches on the file type. In
 * XML it takes the text of a query tag placed directly in one of the listed parent tags. Elsewhere
 * it matches the string through UAST as the first argument of one of the listed query-setting
 * calls or constructors. Either branch yields a range inside the host, which inject registers for
 * the lazily found language.
 */
package com.telsaria.studio.intellij.jpa

import com.telsaria.studio.backend.metadata.CubaWindows
import com.intellij.facet.FacetManager
import com.intellij.lang.Language
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.util.TextRange
import com.intellij.patterns.PsiJavaPatterns
import com.intellij.patterns.StandardPatterns
import com.intellij.patterns.XmlPatterns
import com.intellij.patterns.uast.injectionHostUExpression
import com.intellij.psi.InjectedLanguagePlaces
import com.intellij.psi.LanguageInjector
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.impl.source.xml.XmlTextImpl
import com.intellij.psi.xml.XmlFile
import org.jetbrains.uast.toUElement

class CubaJpaLanguageInjector: LanguageInjector {

  companion object {
    private const val JPAQL_ID = "JPAQL"

    /**
     * Each alternative matches argument 0 of one call or constructor, and receivers match when
     * their class is or inherits from the named class.
     */
    private val UAST_INJECT_PATTERNS = injectionHostUExpression(false)
        .callParameter(0, "setQueryString".methodOfClass("com.telsaria.cuba.core.global.LoadContext"))
        .or(injectionHostUExpression(false).methodCallParameter(0, PsiJavaPatterns.psiMethod()
            .definedInClass("com.telsaria.cuba.core.global.LoadContext").withName("createQuery")))
        .or(injectionHostUExpression(false).constructorParameter(0, "com.telsaria.cuba.core.global.LoadContext.Query"))
        .or(injectionHostUExpression(false).callParameter(0, setOf("loadValue", "loadValues").methodsOfClass("com.telsaria.cuba.core.global.DataManager")))
        .or(injectionHostUExpression(false).callParameter(0, setOf("createQuery", "setQueryString").methodsOfClass("com.telsaria.cuba.core.global.ValueLoadContext")))
        .or(injectionHostUExpression(false).callParameter(0, "createQuery".methodOfClass("com.telsaria.cuba.core.EntityManager")))
        .or(injectionHostUExpression(false).callParameter(0, "setQueryString".methodOfClass("com.telsaria.cuba.core.Query")))
        .or(injectionHostUExpression(false).callParameter(0, "query".methodOfClass("com.telsaria.cuba.core.global.FluentLoader")))
        .or(injectionHostUExpression(false).callParameter(0, "setQuery".methodOfClass("com.telsaria.cuba.gui.model.DataLoader")))

    private val QUERY_TAG_PATTERN = XmlPatterns.xmlTag().withLocalName("query")

    /**
     * Accepted parent tag names are the keys of CubaWindows.DATASOURCE_CLASSES plus three fixed
     * names. The text must sit directly inside query, which must sit directly inside such a tag.
     */
    private val XML_PATTERNS = XmlPatterns.xmlText().withParent(
        QUERY_TAG_PATTERN.withParent(
            XmlPatterns.xmlTag().withLocalName(
                StandardPatterns.string().oneOf(CubaWindows.DATASOURCE_CLASSES.keys + "loader"
                    + "suggestionField" + "suggestionPickerField")))
    )
  }

  /**
   * Looked up on the first injection; the !! throws if no language with id JPAQL is registered.
   */
  private val language: Language by lazy {
    Language.findLanguageByID(JPAQL_ID)!!
  }

  override fun getLanguagesToInject(host: PsiLanguageInjectionHost, injectionPlacesRegistrar: InjectedLanguagePlaces) {
    if (!host.isValidHost) return
    if (host.containingFile == null) return
    val module: Module = ModuleUtilCore.findModuleForPsiElement(host) ?: return
    // The facet is matched by its name "JPA", unlike CubaExternalDataService, which checks by
    // type. A JPA-type facet under another name therefore does not enable injection.
    if (!hasJpaFacet(module)) return

    if (host.containingFile is XmlFile) {
      val textRange: TextRange = getXmlInject(host) ?: return
      inject(injectionPlacesRegistrar, textRange)
    }
    else {
      val textRange: TextRange = getUastInject(host) ?: return
      inject(injectionPlacesRegistrar, textRange)
    }
  }

  private fun hasJpaFacet(module: Module): Boolean {
    var found = false
    val facetManager = FacetManager.getInstance(module)
    for (f in facetManager.allFacets) {
      val name = f.name
      if ("JPA" == name) {
        found = true
        break
      }
    }
    return found
  }

  private fun inject(places: InjectedLanguagePlaces, range: TextRange, prefix: String? = null) {
    places.addPlace(language, range, prefix, null)
  }

  private fun getXmlInject(host: PsiLanguageInjectionHost): TextRange? {
    val cdataContainer = host as? XmlTextImpl ?: return null
    if (!XML_PATTERNS.accepts(cdataContainer)) return null
    // Blank query text gets no injection.
    if (cdataContainer.text.isBlank()) return null
    return cdataContainer.cdataInterior
  }

  private fun getUastInject(host: PsiLanguageInjectionHost): TextRange? {
    val element = host.toUElement() ?: return null
    if (!UAST_INJECT_PATTERNS.accepts(element)) return null

    // skip the enclosing quotes of the string literal, three for a raw string
    val range = host.getTextRange()
    // The range is relative to the host. Example: a 19-character literal "select e from E e" gives
    // TextRange(1, 18), and a triple-quoted raw string drops three characters on each side.
    val quoteLen = if (host.text.startsWith("\"\"\"")) 3 else 1
    return TextRange(quoteLen, range.length - quoteLen)
  }
}
