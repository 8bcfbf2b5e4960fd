/*
 * Links an XML attribute value, or the message key inside it, to message properties. The text
 * range is fixed at construction from the search data. multiResolve goes through the project's
 * resolve cache, which calls back into resolveInner to look the key up and narrow several matches
 * to one directory. getVariants lists completion candidates from either the main message pack or a
 * search directory. An unresolved key gets an error text and, when enough search data is present,
 * a fix that generates the message.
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
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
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

public class MessageXmlReference extends PsiReferenceBase.Poly<XmlAttributeValue>
        implements EmptyResolveMessageProvider, LocalQuickFixProvider {

    /**
     * A resolver with no state, shared by all references; the resolve cache calls it to compute
     * results when none are cached.
     */
    private static MessageReferencePolyVariantResolver INSTANCE = new MessageReferencePolyVariantResolver();

    private MessageSearchData searchData;

    public MessageXmlReference(MessageSearchData searchData, XmlAttributeValue attributeValue) {
        // The final false makes the reference non-soft, so an unresolved key is highlighted using
        // getUnresolvedMessagePattern.
        super(attributeValue, determineTextRange(attributeValue, searchData), false);
        this.searchData = searchData;
    }

    private static TextRange determineTextRange(XmlAttributeValue attributeValue, MessageSearchData searchData) {
        // When both key bounds are known, the start is shifted by one and the end by two, so
        // keyStart 3 and keyEnd 7 give the range 4 to 9. If either bound is -1, the whole value
        // without its quotes is used.
        if (searchData.keyStart != -1 && searchData.keyEnd != -1) {
            return new TextRange(searchData.keyStart + 1, searchData.keyEnd + 2);
        } else {
            return ElementManipulators.getValueTextRange(attributeValue);
        }
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        Application application = ApplicationManager.getApplication();
        MessageUtils utils = new MessageUtils(getElement().getProject());
        List<IProperty> messages;
        // The main message pack is read as a whole; otherwise messages come from the search
        // directory, and without one there is nothing to offer.
        if (searchData.isMainMsg) {
            // Property PSI is read here, so collection runs inside a read action.
            messages = application.runReadAction(
                    (Computable<List<IProperty>>) utils::getMainMsgPackMessages);
        } else {
            PsiDirectory searchFrom = searchData.searchFrom;
            if (searchFrom == null) {
                return PsiReference.EMPTY_ARRAY;
            }
            messages = application.runReadAction(
                    (Computable<List<IProperty>>) () -> utils.gatherMessages(searchFrom, getElement())
            );
        }
        Object[] ret = new Object[messages.size()];
        for (int i = 0; i < messages.size(); i++) {
            IProperty property = messages.get(i);
            // Each property becomes one lookup item built from its key and value, in list order.
            ret[i] = CubaLookupElements.element(property.getKey(), property.getValue());
        }
        return ret;
    }

    @NotNull
    @Override
    public ResolveResult[] multiResolve(boolean incompleteCode) {
        // ResolveCache keeps results per reference and discards them after PSI changes; on a miss
        // INSTANCE recomputes them through resolveInner.
        return ResolveCache.getInstance(myElement.getProject())
                .resolveWithCaching(this, INSTANCE, false, incompleteCode);
    }

    final ResolveResult[] resolveInner() {
        Project project = getElement().getProject();
        MessageUtils messageUtils = new MessageUtils(project, true);
        List<IProperty> properties = messageUtils.findProperties(searchData, getElement());
        if (properties.isEmpty()) {
            return ResolveResult.EMPTY_ARRAY;
        }

        ResolveResult[] result = new ResolveResult[properties.size()];
        switch (result.length) {
            case 0:
                return ResolveResult.EMPTY_ARRAY;
            case 1:
                // A single match is returned as is, without the directory check below.
                return new IPropertyResolveResult[]{new IPropertyResolveResult(properties.get(0))};
            default:
                List<ResolveResult> variants = new ArrayList<>();

                IProperty firstProperty = properties.get(0);
                variants.add(new IPropertyResolveResult(firstProperty));

                // only properties from the same directory as the first one are kept
                Optional<String> commonAddonPath = getPropertyOptionalPath(firstProperty);
                // If the first property's directory cannot be determined, nothing resolves, even
                // though properties were found.
                if (!commonAddonPath.isPresent()) {
                    return ResolveResult.EMPTY_ARRAY;
                }

                for (int i = 1; i < properties.size(); i++) {
                    IProperty property = properties.get(i);
                    Optional<String> addonPath = getPropertyOptionalPath(property);
                    // For example, a first match in a/b/messages.properties keeps other matches
                    // whose parent path is a/b and drops one whose parent is a/c.
                    if (addonPath.isPresent() && addonPath.equals(commonAddonPath)) {
                        variants.add(new IPropertyResolveResult(property));
                    }
                }
                return variants.toArray(new IPropertyResolveResult[0]);
        }
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        // A null key shows as an empty quoted key in the message.
        return String.format("Message not found for key \"%s\"", searchData.key != null ? searchData.key : "");
    }

    @Nullable
    @Override
    public LocalQuickFix[] getQuickFixes() {
        // A fix is only offered when there is a non-empty key, a search directory and a still
        // valid element; returning null means no fixes.
        if (StringUtils.isNotEmpty(searchData.key) && searchData.searchFrom != null
                && getElement().isValid()) {
            return new LocalQuickFix[]{
                    new GenerateMessageFix(myElement, searchData)
            };
        }
        return null;
    }

    private Optional<String> getPropertyOptionalPath(IProperty property) {
        // Walks from property to file, virtual file, parent directory and path; a null at any
        // step, such as a file with no virtual file, gives an empty Optional.
        return Optional.ofNullable(property)
                .map(IProperty::getPropertiesFile)
                .map(PropertiesFile::getVirtualFile)
                .map(VirtualFile::getParent)
                .map(VirtualFile::getPath);
    }

    /**
     * Wraps one matched property; every result is marked valid, and the property itself is handed
     * out as the PSI element.
     */
    static class IPropertyResolveResult implements ResolveResult {

        public final IProperty property;

        IPropertyResolveResult(IProperty property) {
            this.property = property;
        }

        @Nullable
        @Override
        public PsiElement getElement() {
            return (PsiElement) property;
        }

        @Override
        public boolean isValidResult() {
            return true;
        }
    }

    static class MessageReferencePolyVariantResolver implements ResolveCache.PolyVariantResolver<MessageXmlReference> {

        @NotNull
        @Override
        public ResolveResult[] resolve(@NotNull MessageXmlReference reference, boolean incompleteCode) {
            // Called by ResolveCache only when no cached result exists for the reference.
            return reference.resolveInner();
        }
    }
}
