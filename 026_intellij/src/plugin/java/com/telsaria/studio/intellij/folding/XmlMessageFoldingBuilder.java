/*
 * Adds editor folds to XML files that replace attribute values naming localized messages with the
 * resolved message text. buildFoldRegions walks every element under the root tag and, for each
 * attribute value, runs doSearch to resolve it to a properties entry; only values that resolve get
 * a fold. The placeholder shown for a fold comes from getPlaceholderText, which runs doSearch
 * again but reads the result stored on the attribute value under CACHE. Subclasses decide through
 * isEnabled which XML files take part.
 */
package com.telsaria.studio.intellij.folding;

import com.telsaria.studio.backend.util.message.MessageSearchData;
import com.telsaria.studio.intellij.util.message.MessageUtils;
import com.intellij.lang.ASTNode;
import com.intellij.lang.folding.FoldingBuilderEx;
import com.intellij.lang.folding.FoldingDescriptor;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.parsing.PropertiesElementTypes;
import com.intellij.lang.properties.psi.impl.PropertyImpl;
import com.intellij.lang.properties.psi.impl.PropertyStubImpl;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.PsiFileStubImpl;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.util.XmlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XmlMessageFoldingBuilder extends FoldingBuilderEx {
    /**
     * Placeholder length cap, counting the three-character ellipsis that cutMaxLength adds.
     */
    private static final int FOLD_MAX_LENGTH = 50;
    /**
     * Per-attribute-value cache of the resolved property, stored as PSI user data.
     */
    public static final Key<IProperty> CACHE = Key.create("telsaria.cuba.property.cache.xml");
    /**
     * Sentinel stored under CACHE to record "searched, nothing found", as distinct from null,
     * which means "never searched". It is only ever compared by identity.
     */
    protected static final IProperty NULL = new PropertyImpl(
            new PropertyStubImpl(new PsiFileStubImpl(null), null),
            PropertiesElementTypes.PROPERTY);

    @NotNull
    public FoldingDescriptor[] buildFoldRegions(@NotNull PsiElement root, @NotNull Document document, boolean quick) {
        // Quick passes build no regions, so the property lookup runs only on full passes and only
        // for files the subclass enables.
        if (root instanceof XmlFile && !quick && isEnabled((XmlFile) root)) {
            XmlFile xmlFile = (XmlFile) root;
            XmlTag rootTag = xmlFile.getRootTag();
            if (rootTag == null) {
                return FoldingDescriptor.EMPTY;
            }
            Project project = root.getProject();
            List<FoldingDescriptor> descriptors = new ArrayList<>();

            XmlUtil.processXmlElements(rootTag, element -> {
                if (element instanceof XmlAttributeValue) {
                    XmlAttributeValue attrValue = (XmlAttributeValue) element;
                    processAttributeValue(project, xmlFile, attrValue, descriptors);
                }
                // Returning true keeps the traversal going, so every attribute value in the tree
                // is visited.
                return true;
            }, true);

            return descriptors.toArray(new FoldingDescriptor[0]);
        }
        return FoldingDescriptor.EMPTY;
    }

    @Nullable
    public String getPlaceholderText(@NotNull ASTNode node) {
        PsiElement psi = node.getPsi();
        if (psi instanceof XmlAttributeValue) {
            XmlAttributeValue value = (XmlAttributeValue) psi;
            String message = getMessageText(value);
            if (message != null) {
                return "\"" + cutMaxLength(message) + "\"";
            }
        }
        return node.getText();
    }

    /**
     * A 60-character message becomes its first 47 characters plus "..." for 50 in all. A message
     * of 50 or fewer characters is returned unchanged.
     */
    private String cutMaxLength(String message) {
        if (message.length() > FOLD_MAX_LENGTH) {
            return message.substring(0, FOLD_MAX_LENGTH - 3) + "...";
        }
        return message;
    }

    private void processAttributeValue(Project project, XmlFile rootFile, XmlAttributeValue attrValue,
                                       List<FoldingDescriptor> descriptors) {
        // The cache is bypassed here so each fold rebuild searches afresh, but the search still
        // refreshes CACHE for the later placeholder lookup.
        MessageSearchRes searchRes = doSearch(project, rootFile, attrValue, false);

        if (searchRes != null) {
            // The fold covers the whole attribute value. Its dependencies make the platform
            // recompute the fold when any of them change.
            descriptors.add(new FoldingDescriptor(attrValue.getNode(), attrValue.getTextRange(), null,
                    searchRes.dependencies));
        }
    }

    @Nullable
    private String getMessageText(XmlAttributeValue xmlAttributeValue) {
        MessageSearchRes searchRes = doSearch(xmlAttributeValue.getProject(),
                (XmlFile) xmlAttributeValue.getContainingFile(), xmlAttributeValue, true);
        if (searchRes != null) {
            return searchRes.property.getValue();
        } else {
            return null;
        }
    }

    @Nullable
    protected MessageSearchRes doSearch(Project project, XmlFile rootFile, XmlAttributeValue attrValue, boolean cache) {
        // Values that MessageUtils does not treat as message strings fall through to null without
        // touching CACHE.
        String key = attrValue.getValue();
        if (MessageUtils.isMessageString(key)) {
            if (cache) {
                IProperty localeProperty = attrValue.getUserData(CACHE);
                // A cached NULL means a previous search failed, so the search is skipped.
                if (localeProperty == NULL) {
                    return null;
                } else if (localeProperty != null) {
                    // A cache hit only knows the property itself, so the property is the single
                    // dependency.
                    return new MessageSearchRes(localeProperty, Collections.singleton(localeProperty));
                }
            }

            MessageUtils messageUtils = new MessageUtils(project, true);
            MessageSearchData searchData = messageUtils.parseDescriptorMessage(key, rootFile);

            // With no place to search from, the miss is cached so later cached lookups skip
            // parsing.
            if (searchData.searchFrom == null) {
                attrValue.putUserData(CACHE, NULL);
                return null;
            } else {
                IProperty localeProperty = messageUtils.findLocaleProperty(searchData);

                if (localeProperty != null) {
                    attrValue.putUserData(CACHE, localeProperty);
                    // The dependencies are copied into a new set so the property can be added
                    // without changing searchData.
                    Set<Object> deps = new HashSet<>(searchData.dependencies);
                    deps.add(localeProperty);
                    return new MessageSearchRes(localeProperty, deps);
                }
                // The key parsed but no locale property matched, so the miss is cached as well.
                attrValue.putUserData(CACHE, NULL);
            }
        }
        return null;
    }

    /**
     * Every fold starts collapsed, so resolved messages are shown in place of keys when the file
     * opens.
     */
    public boolean isCollapsedByDefault(@NotNull ASTNode node) {
        return true;
    }

    protected abstract boolean isEnabled(XmlFile file);
}
