/*
 * Links a message key inside an XML attribute value to the properties that define it, and offers
 * completion and quick fixes for it. Resolution goes through the project's resolve cache, which
 * calls the shared resolver, which calls back into resolveInner; the search settings held in
 * searchData decide the text range, where completion looks and whether a fix is offered. The
 * reference is created as not soft, so a key with no match is shown as an error, using the message
 * built by getUnresolvedMessagePattern.
 */
package com.telsaria.studio.intellij.reference;

import com.telsaria.studio.intellij.completion.CubaLookupElements;
import com.telsaria.studio.intellij.inspection.fix.GenerateMessageFix;
import com.telsaria.studio.backend.util.message.MessageSearchData;
import com.telsaria.studio.intellij.util.message.MessageUtils;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixProvider;
import com.intellij.lang.properties.IProperty;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.xml.XmlAttributeValue;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessageReference extends PsiReferenceBase.Poly<XmlAttributeValue>
                                        implements EmptyResolveMessageProvider, LocalQuickFixProvider {
    /**
     * Holds the key, its offsets, the main-pack flag and the directory to search from; every
     * method here reads it.
     */
    private MessageSearchData searchData;

    /**
     * One stateless resolver shared by all instances, so the resolve cache can key results per
     * reference.
     */
    private static MessageReferencePolyVariantResolver INSTANCE = new MessageReferencePolyVariantResolver();

    public MessageReference(MessageSearchData searchData, XmlAttributeValue element) {
        super(element, determineTextRange(element, searchData), false);

        this.searchData = searchData;
    }

    private static TextRange determineTextRange(XmlAttributeValue element, MessageSearchData searchData) {
        if (searchData.keyStart != -1 && searchData.keyEnd != -1) {
            // When both key offsets are known, the range starts one after keyStart and ends two
            // after keyEnd; for example, keyStart 3 and keyEnd 7 give the range 4 to 9 inside the
            // attribute value element.
            return new TextRange(searchData.keyStart + 1, searchData.keyEnd + 2);
        }

        // If either offset is -1, the reference covers the whole value text, without its quotes.
        return ElementManipulators.getValueTextRange(element);
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        // Each lookup is run inside a read action, because it walks PSI and property files.
        Application app = ApplicationManager.getApplication();
        MessageUtils messageUtils = new MessageUtils(myElement.getProject());

        List<IProperty> resolve;
        // Main-pack keys offer every message in the main pack; other keys offer only the messages
        // gathered from searchFrom.
        if (searchData.isMainMsg) {
            resolve = app.runReadAction(new Computable<List<IProperty>>() {
                @Override
                public List<IProperty> compute() {
                    return messageUtils.getMainMsgPackMessages();
                }
            });
        }
        else {
            PsiDirectory searchFrom = searchData.searchFrom;
            if (searchFrom == null) {
                // With no directory to search from there is nothing to offer, so completion is
                // empty rather than failing.
                return EMPTY_ARRAY;
            }

            resolve = app.runReadAction(new Computable<List<IProperty>>() {
                @Override
                public List<IProperty> compute() {
                    return messageUtils.gatherMessages(searchFrom, myElement);
                }
            });
        }

        Object[] variants = new Object[resolve.size()];

        for (int i = 0; i < resolve.size(); i++) {
            IProperty property = resolve.get(i);

            // Each variant shows the property key and carries its value, one lookup element per
            // property in list order.
            variants[i] = CubaLookupElements.element(property.getKey(), property.getValue());
        }

        return variants;
    }

    @NotNull
    @Override
    public ResolveResult[] multiResolve(boolean incompleteCode) {
        ResolveCache cache = ResolveCache.getInstance(myElement.getProject());

        // Results are cached until PSI changes; a cache miss runs the shared resolver, which calls
        // resolveInner.
        return cache.resolveWithCaching(this, INSTANCE, false, incompleteCode);
    }

    final ResolveResult[] resolveInner() {
        // Only the resolver should call this: calling it directly bypasses the cache and searches
        // the properties every time.
        MessageUtils messageUtils = new MessageUtils(myElement.getProject(), true);
        List<IProperty> resolve = messageUtils.findProperties(searchData, this.myElement);

        if (resolve.isEmpty()) {
            // An empty result leaves the reference unresolved, which brings up the error message
            // and the quick fixes.
            return ResolveResult.EMPTY_ARRAY;
        }

        ResolveResult[] result = new ResolveResult[resolve.size()];
        for (int i = 0; i < resolve.size(); i++) {
            result[i] = new IPropertyResolveResult(resolve.get(i));
        }
        return result;
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        // A null key is shown as empty quotes rather than the text null.
        String key = searchData.key != null ? searchData.key : "";

        return String.format("Message not found for key \"%s\"", key);
    }

    @Nullable
    @Override
    public LocalQuickFix[] getQuickFixes() {
        // A fix is offered only when there is a key, a directory to write into, and an element
        // that still exists.
        if (StringUtils.isNotEmpty(searchData.key) && searchData.searchFrom != null && this.myElement.isValid()) {
            // Main-pack keys get an empty fix list; other keys get a single fix that generates the
            // missing message.
            return searchData.isMainMsg ?
                    LocalQuickFix.EMPTY_ARRAY :
                    new LocalQuickFix[]{new GenerateMessageFix(myElement, searchData)};
        }

        // Returns null, not an empty array, when the conditions above fail.
        return null;
    }
}
