/*
 * Links a key in an XML attribute value to message properties, possibly several at once, using the
 * search settings held in MessageSearchData. Resolving goes through IntelliJ's ResolveCache with
 * one shared resolver, and resolveInner keeps the first match plus the other matches whose files
 * share its directory. Completion lists keys either from the main message pack or from messages
 * gathered starting at a directory. When nothing resolves, the reference shows a "not found"
 * message and may offer a quick fix that generates the message.
 */
package com.telsaria.studio.intellij.reference;

import com.telsaria.studio.backend.util.message.MessageSearchData;
import com.telsaria.studio.intellij.completion.CubaLookupElements;
import com.telsaria.studio.intellij.inspection.fix.GenerateMessageFix;
import com.telsaria.studio.intellij.util.message.MessageUtils;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixProvider;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.xml.XmlAttributeValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessageXmlReference extends PsiReferenceBase.Poly<XmlAttributeValue> implements EmptyResolveMessageProvider, LocalQuickFixProvider {

    /**
     * Read for the key, its position in the attribute, the main-pack flag and the directory to
     * search from.
     */
    private MessageSearchData searchData;
    /**
     * Static, so every reference hands the same resolver object to ResolveCache.
     */
    private static MessageReferencePolyVariantResolver INSTANCE = new MessageReferencePolyVariantResolver();


    public MessageXmlReference(MessageSearchData messageData, XmlAttributeValue element) {
        // Passing false makes this a hard reference, so a key that fails to resolve is reported as
        // an error.
        super(element, determineTextRange(element, messageData), false);
        searchData = messageData;
    }

    @Override
    @NotNull
    public Object[] getVariants() {
        List<IProperty> properties;
        Application app = ApplicationManager.getApplication();
        MessageUtils messageUtils = new MessageUtils(myElement.getProject());
        if (searchData.isMainMsg) {
            // Runs in a read action because gathering messages reads PSI.
            properties = app.runReadAction((Computable<List<IProperty>>) messageUtils::getMainMsgPackMessages);
        } else {
            PsiDirectory searchFrom = searchData.searchFrom;
            // Without a starting directory there is nowhere to collect keys from, so completion
            // offers nothing.
            if (searchFrom == null) {
                return PsiReference.EMPTY_ARRAY;
            }
            properties = app.runReadAction((Computable<List<IProperty>>) () -> messageUtils.gatherMessages(searchFrom, myElement));
        }

        Object[] variants = new Object[properties.size()];
        for (int i = 0; i < properties.size(); i++) {
            IProperty property = properties.get(i);
            // Each lookup item shows the key together with its message value.
            variants[i] = CubaLookupElements.element(property.getKey(), property.getValue());
        }

        return variants;
    }

    @NotNull
    @Override
    public ResolveResult[] multiResolve(boolean incompleteCode) {
        // The cache keeps the result until PSI changes; false here turns off the recursion guard.
        return ResolveCache.getInstance(myElement.getProject()).resolveWithCaching(this, INSTANCE, false, incompleteCode);
    }

    private static TextRange determineTextRange(XmlAttributeValue element, MessageSearchData messageData) {
        // Both key bounds must be known; -1 in either one falls back to the whole value. Example:
        // keyStart 3 and keyEnd 7 give the range 4..9.
        if (messageData.keyStart != -1 && messageData.keyEnd != -1) {
            return new TextRange(messageData.keyStart + 1, messageData.keyEnd + 2);
        }

        return ElementManipulators.getValueTextRange(element);
    }

    final ResolveResult[] resolveInner() {
        List<IProperty> properties = new MessageUtils(myElement.getProject(), true).findProperties(searchData, myElement);

        ResolveResult[] results;
        if (properties.isEmpty()) {
            return ResolveResult.EMPTY_ARRAY;
        } else {
            results = new ResolveResult[properties.size()];
            switch (results.length) {
                case 0:
                    return ResolveResult.EMPTY_ARRAY;
                case 1:
                    return new IPropertyResolveResult[] { new IPropertyResolveResult(properties.get(0)) };
                default:
                    List<ResolveResult> resultList = new ArrayList<>();
                    IProperty firstProperty = properties.get(0);
                    resultList.add(new IPropertyResolveResult(firstProperty));
                    // The first match's directory path is the filter for every other match.
                    Optional<String> parentPath = getPropertyOptionalPath(firstProperty);

                    // If the first match has no file path, nothing is returned at all, not even
                    // the first match.
                    if (!parentPath.isPresent()) {
                        return ResolveResult.EMPTY_ARRAY;
                    }

                    //Keep only properties whose files are in the same directory as the first one
                    for (int i = 1; i < properties.size(); i++) {
                        IProperty property = properties.get(i);
                        Optional<String> parent = getPropertyOptionalPath(property);
                        // Compares the paths themselves; a match with no file path is dropped.
                        if (parent.isPresent() && parent.equals(parentPath)) {
                            resultList.add(new IPropertyResolveResult(property));
                        }
                    }
                    return resultList.toArray(new IPropertyResolveResult[0]);
            }
        }
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        // A null key prints as empty quotes rather than "null".
        return String.format("Message not found for key \"%s\"", searchData.key != null ? searchData.key : "");
    }

    @Override
    @Nullable
    public LocalQuickFix[] getQuickFixes() {
        // The fix needs a key to write, a directory to write it in, and a valid element; otherwise
        // null means no fixes.
        if (StringUtils.isNotEmpty(searchData.key) && searchData.searchFrom != null && myElement.isValid()) {
            return (new LocalQuickFix[] { new GenerateMessageFix(myElement, searchData) });
        }
        return null;
    }

    /**
     * Yields empty as soon as any step is null, for example a property with no file or a file with
     * no parent directory.
     */
    private Optional<String> getPropertyOptionalPath(IProperty property) {
        return Optional.ofNullable(property)
                .map(IProperty::getPropertiesFile)
                .map(PropertiesFile::getVirtualFile)
                .map(VirtualFile::getParent)
                .map(VirtualFile::getPath);
    }
}
