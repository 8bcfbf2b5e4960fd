/*
 * Injects the JPAQL language into query strings, both in XML query elements and in Java string
 * literals passed to known query methods. getLanguagesToInject proceeds only when
 * AppStudioUtils.b() is true, the host has a containing file, that file belongs to a module, and
 * the module has a facet named "JPA". It then asks the range providers in order, xmlInject before
 * loadContext, and injects only the first non-null range. The language is looked up by ID and kept
 * in a field once found.
 */
package com.telsaria.studio.intellij.jpa;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.intellij.facet.Facet;
import com.intellij.facet.FacetManager;
import com.intellij.lang.Language;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.openapi.util.TextRange;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.StandardPatterns;
import com.intellij.psi.InjectedLanguagePlaces;
import com.intellij.psi.LanguageInjector;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.impl.source.xml.XmlTextImpl;
import com.intellij.psi.xml.XmlTag;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

import static com.intellij.patterns.PsiJavaPatterns.literalExpression;
import static com.intellij.patterns.PsiJavaPatterns.psiMethod;

public class CubaJpaLanguageInjector implements LanguageInjector {
    /**
     * Matches a string literal that is the first argument of createQuery or setQueryString on the
     * listed query and context types, of loadValue or loadValues on DataManager, or of the
     * LoadContext.Query constructor.
     */
    private static final ElementPattern LOAD_CONTEXT_QUERY_PATTERN = StandardPatterns.or(
            literalExpression().methodCallParameter(0,
                    psiMethod()
                            .definedInClass("com.telsaria.cuba.core.global.LoadContext")
                            .withName("createQuery")
            ),
            literalExpression().methodCallParameter(0,
                    psiMethod()
                            .definedInClass("com.telsaria.cuba.core.global.LoadContext")
                            .withName("setQueryString")
            ),
            literalExpression().constructorParameter(0, "com.telsaria.cuba.core.global.LoadContext.Query"),
            literalExpression().methodCallParameter(0,
                    psiMethod()
                            .definedInClass("com.telsaria.cuba.core.global.DataManager")
                            .withName("loadValue")
            ),
            literalExpression().methodCallParameter(0,
                    psiMethod()
                            .definedInClass("com.telsaria.cuba.core.global.DataManager")
                            .withName("loadValues")
            ),
            literalExpression().methodCallParameter(0,
                    psiMethod()
                            .definedInClass("com.telsaria.cuba.core.global.ValueLoadContext")
                            .withName("createQuery")
            ),
            literalExpression().methodCallParameter(0,
                    psiMethod()
                            .definedInClass("com.telsaria.cuba.core.global.ValueLoadContext")
                            .withName("setQueryString")
            ),
            literalExpression().methodCallParameter(0,
                    psiMethod()
                            .definedInClass("com.telsaria.cuba.core.EntityManager")
                            .withName("createQuery")
            ),
            literalExpression().methodCallParameter(0,
                    psiMethod()
                            .definedInClass("com.telsaria.cuba.core.Query")
                            .withName("setQueryString")
            )
    );

    /**
     * List order sets precedence: XML text is tried before Java literals, and each provider
     * returns null when it does not apply.
     */
    private final List<Function<PsiLanguageInjectionHost, TextRange>> providers =
            Arrays.asList(this::xmlInject, this::loadContext);

    /**
     * Filled lazily by getLanguage; while the ID is not registered it stays null and the lookup
     * repeats on each call.
     */
    private Language language;

    @Override
    public void getLanguagesToInject(@NotNull PsiLanguageInjectionHost host, @NotNull InjectedLanguagePlaces places) {
        if (!AppStudioUtils.b()) {
            return;
        }
        if (host.getContainingFile() == null) {
            return;
        }

        // The lookup goes through getOriginalFile so a non-physical copy of a file, such as one
        // made for completion, still maps to its module.
        Module module = FileIndexFacade.getInstance(host.getProject()).getModuleForFile(host.getContainingFile().getOriginalFile().getVirtualFile());
        if (module == null) {
            return;
        }

        // The facet is matched by its name string, not its type; a module with no facet named
        // "JPA" gets no injection.
        boolean jpaFacet = false;
        Facet[] facets = FacetManager.getInstance(module).getAllFacets();
        for (Facet f : facets) {
            if ("JPA".equals(f.getName())) {
                jpaFacet = true;
                break;
            }
        }

        if (!jpaFacet) {
            return;
        }

        // If every provider returns null, no place is added and the host stays plain text.
        StreamEx.of(providers)
                .map(provider -> provider.apply(host))
                .nonNull()
                .findFirst()
                .ifPresent(i -> inject(places, i));

    }

    private void inject(@NotNull InjectedLanguagePlaces places, TextRange i) {
        // Null prefix and suffix mean the text in the range is parsed exactly as written.
        places.addPlace(getLanguage(), i, null, null);
    }

    private Language getLanguage() {
        if (language == null) {
            language = Language.findLanguageByID("JPAQL");
        }
        return language;

    }

    private TextRange xmlInject(@NotNull PsiLanguageInjectionHost host) {
        // inject xml - in loader/query
        if (host instanceof XmlTextImpl) {
            // Text must sit directly in a query tag whose parent is a loader or a datasource
            // element keyed in CubaWindows.DATASOURCE_CLASSES, or directly in a jpql tag, whose
            // parent is not checked.
            XmlTag tag = ((XmlTextImpl) host).getParentTag();
            if (tag != null && tag.getLocalName().equals("query")) {
                tag = tag.getParentTag();
                // A query tag under any other parent falls through to null, since the jpql branch
                // is only tried for tags not named query.
                if (tag != null && (tag.getLocalName().equals("loader") ||
                        CubaWindows.DATASOURCE_CLASSES.keySet().contains(tag.getLocalName()))) {
                    return ((XmlTextImpl) host).getCDATAInterior();
                }
            } else if (tag != null && tag.getLocalName().equals("jpql")) {
                return ((XmlTextImpl) host).getCDATAInterior();
            }
        }
        return null;
    }

    /**
     * Inject JPQL into all java literals used in
     * LoadContext.createQuery(String jpql) methods
     */
    private TextRange loadContext(@NotNull PsiLanguageInjectionHost host) {
        //means JPQL
        if (LOAD_CONTEXT_QUERY_PATTERN.accepts(host)) {
            // Skips the opening and closing quote (three for a text block); e.g. the literal
            // "select e" is 10 characters long and yields range 1..9, the eight characters inside.
            int quoteLength = host.getText().startsWith("\"\"\"") ? 3 : 1;
            return new TextRange(quoteLength, host.getTextRange().getLength() - quoteLength);
        }

        // Literals outside the pattern, including ones in any argument position other than the
        // first, get no range.
        return null;
    }
}
