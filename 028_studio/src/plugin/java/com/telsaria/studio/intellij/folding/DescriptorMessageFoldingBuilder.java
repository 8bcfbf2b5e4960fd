/*
 * Folds attribute values in window descriptor XML files into the text of the message they refer
 * to. On full passes, buildFoldRegions walks every attribute value under the root tag. It adds a
 * fold region for each value that doSearch resolves to a property, with the property and the
 * lookup's dependencies as the region's dependencies. getPlaceholderText later repeats the search
 * through the per-value CACHE and shows the property value quoted and cut to 50 characters. The
 * project setting foldDescriptors switches the whole builder off and also decides whether regions
 * start collapsed.
 */
package com.telsaria.studio.intellij.folding;

import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.XmlHelper;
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

public class DescriptorMessageFoldingBuilder extends FoldingBuilderEx {

    /**
     * Placeholder texts longer than this keep their first 47 characters plus "...", so they are 50
     * characters in all.
     */
    private static final int FOLD_MAX_LENGTH = 50;

    /**
     * Per-attribute-value cache of the last search result: every uncached search writes it, and
     * only getPlaceholderText reads it.
     */
    public static final Key<IProperty> CACHE = Key.create("telsaria.cuba.property.cache.xml");

    /**
     * Sentinel stored in CACHE for a value that was searched without finding a property, so a
     * cached miss differs from null user data, which means never searched.
     */
    protected static final IProperty NULL = new PropertyImpl(new PropertyStubImpl(null, null), PropertiesElementTypes.PROPERTY);

    @NotNull
    public FoldingDescriptor[] buildFoldRegions(@NotNull PsiElement root, @NotNull Document document, boolean quick) {
        // Quick passes get no regions; the message search runs only on full passes.
        if (root instanceof XmlFile && !quick) {
            XmlFile file = (XmlFile) root;
            XmlTag rootTag = file.getRootTag();
            // Only files in a window namespace that also have a root tag are scanned.
            if (CubaWindows.isWindowNamespace(XmlHelper.getNamespace(file)) && rootTag != null) {
                Project project = root.getProject();
                if (!isFoldingInDescriptorsEnabled(project)) {
                    return FoldingDescriptor.EMPTY;
                }

                List<FoldingDescriptor> foldings = new ArrayList<>();
                // Returning true keeps the traversal going, and the final true asks for a deep
                // walk, so nested tags are visited too.
                XmlUtil.processXmlElements(rootTag, element -> {
                    if (element instanceof XmlAttributeValue) {
                        processAttributeValue(project, file, (XmlAttributeValue) element, foldings);
                    }
                    return true;
                }, true);

                return foldings.toArray(new FoldingDescriptor[foldings.size()]);
            }
            return FoldingDescriptor.EMPTY;
        }
        return FoldingDescriptor.EMPTY;
    }

    @Nullable
    public String getPlaceholderText(@NotNull ASTNode node) {
        PsiElement psi = node.getPsi();
        if (psi instanceof XmlAttributeValue) {
            // Relies on the cache filled by the search in buildFoldRegions; if no message is
            // found, the raw attribute text is shown unchanged.
            String messageText = getMessageText((XmlAttributeValue) psi);
            if (messageText != null) {
                String cut = cutMaxLength(messageText);
                // Example: a 60-character message becomes its first 47 characters plus "...",
                // wrapped in double quotes.
                return "\"" + cut + "\"";
            }
        }
        return node.getText();
    }

    private String cutMaxLength(String s) {
        if (s.length() > FOLD_MAX_LENGTH) {
            return s.substring(0, FOLD_MAX_LENGTH - 3) + "...";
        }

        return s;
    }

    private void processAttributeValue(Project project, XmlFile file, XmlAttributeValue attrValue,
                                       List<FoldingDescriptor> foldings) {
        // Searches without the cache so regions follow the current properties, and this search
        // also refreshes the cache that placeholder text reads.
        MessageSearchRes searchRes = doSearch(project, file, attrValue, false);
        if (searchRes != null) {
            // No placeholder is given here, so getPlaceholderText supplies it; the dependencies
            // tie the region to the found property and to the message lookup's inputs.
            foldings.add(new FoldingDescriptor(attrValue.getNode(), attrValue.getTextRange(),
                    null, searchRes.dependencies));
        }
    }

    @Nullable
    private String getMessageText(XmlAttributeValue attrValue) {
        Project project = attrValue.getProject();
        XmlFile file = (XmlFile) attrValue.getContainingFile();
        MessageSearchRes searchRes = doSearch(project, file, attrValue, true);
        if (searchRes != null) {
            return searchRes.property.getValue();
        }
        return null;
    }

    @Nullable
    protected MessageSearchRes doSearch(Project project, XmlFile file, XmlAttributeValue attrValue, boolean useCache) {
        String messagePlace = attrValue.getValue();
        // Values that are not message strings return before the cache is touched, so they are
        // never cached.
        if (!MessageUtils.isMessageString(messagePlace)) {
            return null;
        }

        // try to use cached result
        if (useCache) {
            IProperty cached = attrValue.getUserData(CACHE);
            // Identity comparison against the sentinel: a cached miss returns at once without a
            // new lookup.
            if (cached == NULL) {
                return null;
            }
            if (cached != null) {
                // A cache hit carries only the property as a dependency, not the dependencies of
                // the original parse.
                return new MessageSearchRes(cached,
                        Collections.singleton(cached));
            }
        }

        MessageUtils messageUtils = new MessageUtils(project, true);
        MessageSearchData message = messageUtils.parseDescriptorMessage(messagePlace, file);
        // A message whose parse yields no place to search from is cached as a miss.
        if (message.searchFrom == null) {
            attrValue.putUserData(CACHE, NULL);
            return null;
        }

        IProperty property = messageUtils.findLocaleProperty(message);
        if (property != null) {
            attrValue.putUserData(CACHE, property);

            // Dependencies combine everything the parse depended on with the property itself.
            Set<Object> dependencies = new HashSet<>();
            dependencies.addAll(message.dependencies);
            dependencies.add(property);

            return new MessageSearchRes(property, dependencies);
        }
        attrValue.putUserData(CACHE, NULL);
        return null;
    }

    public boolean isCollapsedByDefault(@NotNull ASTNode node) {
        // Regions start collapsed exactly when the project setting turns descriptor folding on.
        return isFoldingInDescriptorsEnabled(node.getPsi().getProject());
    }

    private boolean isFoldingInDescriptorsEnabled(Project project) {
        return PluginProjectConfig.getInstance(project).getState().foldDescriptors;
    }
}
