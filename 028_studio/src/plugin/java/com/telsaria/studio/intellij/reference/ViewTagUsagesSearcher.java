/*
 * Redirects a usage search on a view tag to the value of its name attribute, so references to that
 * name are reported as usages of the tag itself.
 */
package com.telsaria.studio.intellij.reference;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Processor;
import com.intellij.util.QueryExecutor;

import org.jetbrains.annotations.NotNull;

/**
 * Allows to find any usages of the name attribute in the view tag in all views
 */
public class ViewTagUsagesSearcher implements QueryExecutor<PsiReference, ReferencesSearch.SearchParameters> {


    @Override
    public boolean execute(@NotNull ReferencesSearch.SearchParameters queryParameters, @NotNull Processor<? super PsiReference> consumer) {
        final PsiElement element = queryParameters.getElementToSearch();
        // Any other element, or a view tag without a name value, leaves the search unchanged and
        // returns true.
        if (element instanceof XmlTag && ((XmlTag) element).getLocalName().equals("view")) {
            final XmlAttribute name = ((XmlTag) element).getAttribute("name");
            if (name != null) {
                final XmlAttributeValue xmlAttributeValue = name.getValueElement();
                if (xmlAttributeValue != null) {
                    // Runs a nested search over the same effective scope and feeds each reference
                    // found to the same consumer. Its result is returned, so a consumer returning
                    // false also ends this search.
                    return ReferencesSearch.search(xmlAttributeValue, queryParameters.getEffectiveSearchScope()).forEach(consumer);
                }
            }
        }
        return true;
    }
}
