/*
 * Injects regular-expression and Groovy language support into full-text-search configuration XML.
 * getLanguagesToInject first checks that the host belongs to a full-text-search file, then passes
 * it to three injectors. Each injector checks the host type and the names of the enclosing tags,
 * and returns without registering anything if they don't match. The regex injector needs an
 * attribute value, and the two Groovy injectors need text inside differently named tags, so at
 * most one place is registered per host.
 */
package com.telsaria.studio.intellij.langinject;

import com.telsaria.studio.intellij.metadata.CubaFts;
import com.intellij.lang.Language;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.InjectedLanguagePlaces;
import com.intellij.psi.LanguageInjector;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;

import org.apache.commons.lang3.StringUtils;
import org.intellij.lang.regexp.RegExpLanguage;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FtsConfigLanguageInjector implements LanguageInjector {

    public void getLanguagesToInject(@NotNull PsiLanguageInjectionHost host, @NotNull InjectedLanguagePlaces registrar) {
        // Hosts outside full-text-search files are left alone, so ordinary XML gets no injection.
        if (!CubaFts.isFtsFile(host)) {
            return;
        }

        injectRegExp(host, registrar);
        injectSearchables(host, registrar);
        injectSearchableIf(host, registrar);
    }

    private void injectRegExp(PsiLanguageInjectionHost host, InjectedLanguagePlaces registrar) {
        if (!(host instanceof XmlAttributeValue)) {
            return;
        }

        XmlAttributeValue attributeValue =  (XmlAttributeValue) host;

        if (!(attributeValue.getParent() instanceof XmlAttribute)) {
            return;
        }

        XmlAttribute attribute = (XmlAttribute) attributeValue.getParent();
        // Only the `re` attribute counts, and only on an include or exclude tag. A `re` attribute
        // on any other tag gets no injection.
        if (!"re".equals(attribute.getName())) {
            return;
        }

        XmlTag tag = attribute.getParent();

        if (tag == null || (!"include".equals(tag.getName()) && !"exclude".equals(tag.getName())))
            return;

        // range skips the surrounding quotes of the attribute value
        registrar.addPlace(RegExpLanguage.INSTANCE, new TextRange(1, host.getTextLength() - 1), null, null);
    }

    private void injectSearchables(PsiLanguageInjectionHost host, InjectedLanguagePlaces registrar) {
        if (!(host instanceof XmlText)) {
            return;
        }

        XmlText text = (XmlText) host;
        XmlTag tag = text.getParentTag();

        if (tag == null || !"searchables".equals(tag.getName())) {
            return;
        }

        XmlTag entityTag = tag.getParentTag();

        if (entityTag == null || !"entity".equals(entityTag.getName())) {
            return;
        }

        // The Groovy language may not be registered in the running IDE; in that case nothing is
        // injected.
        Language groovyLanguage = findGroovyLanguage();
        if (groovyLanguage == null) {
            return;
        }

        String entityName = entityTag.getAttributeValue("class");
        // A missing or blank class attribute falls back to the base entity type, so `entity` still
        // has a declared type in the script.
        if (StringUtils.isBlank(entityName)) {
            entityName = "com.telsaria.cuba.core.entity.Entity";
        }

        // The prefix is added in front of the injected fragment for analysis only. It declares
        // `entity` with the tag's class type and `searchables` as a list of entities, so the
        // script can refer to both names.
        String prefixText =
                entityName + " entity = agmagic1\n"
                        + "java.util.List<" + "com.telsaria.cuba.core.entity.Entity" + "> searchables = agmagic2\n";

        // The range covers the whole text node. Unlike an attribute value, the text has no quotes
        // to skip.
        registrar.addPlace(groovyLanguage, new TextRange(0, text.getTextLength()), prefixText, null);
    }

    private void injectSearchableIf(PsiLanguageInjectionHost host, InjectedLanguagePlaces registrar) {
        if (!(host instanceof XmlText)) {
            return;
        }

        XmlText text = (XmlText) host;
        XmlTag tag = text.getParentTag();

        if (tag == null || !"searchableIf".equals(tag.getName())) {
            return;
        }

        XmlTag entityTag = tag.getParentTag();

        if (entityTag == null || !"entity".equals(entityTag.getName())) {
            return;
        }

        Language groovyLanguage = findGroovyLanguage();
        if (groovyLanguage == null) {
            return;
        }

        String entityName = entityTag.getAttributeValue("class");
        if (StringUtils.isBlank(entityName)) {
            entityName = "com.telsaria.cuba.core.entity.Entity";
        }

        // Same as for searchables, except that only the `entity` variable is declared in the
        // prefix.
        String prefixText =
                entityName + " entity = agmagic1\n";

        registrar.addPlace(groovyLanguage, new TextRange(0, text.getTextLength()), prefixText, null);
    }

    /**
     * Returns null when no language with the ID "Groovy" is registered.
     */
    @Nullable
    private Language findGroovyLanguage() {
        return Language.findLanguageByID("Groovy");
    }
}
