/*
 * Resolves an expand value in an attribute to a child tag of a given expanding tag, matched by its
 * `id` attribute, also looking one level into `accessControl` children. resolve first normalises
 * the value with WindowDescriptorService.cleanExpand and then compares it against those ids.
 * getVariants collects the tags with non-empty ids from the same two levels, in document order. An
 * empty expand makes the reference soft, so it is never reported as unresolved.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.intellij.completion.CubaLookupElements;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.openapi.project.Project;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExpandedTagReference extends PsiReferenceBase<XmlAttributeValue> implements EmptyResolveMessageProvider {

    private XmlTag expandingTag;
    private String expand;

    public ExpandedTagReference(XmlTag expandingTag, @Nullable String expand, XmlAttributeValue value) {
        super(value, ElementManipulators.getValueTextRange(value));
        this.expandingTag = expandingTag;
        this.expand = expand;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        // A null or empty expand resolves to nothing, and isSoft reports true for it.
        if (StringUtils.isEmpty(expand)) {
            return null;
        }

        Project project = myElement.getProject();
        WindowDescriptorService descriptorService = WindowDescriptorService.getInstance(project);
        String cleaned = descriptorService.cleanExpand(expand);
        // The first match in document order wins. Each direct child is checked before its own
        // `accessControl` subtags, and an `accessControl` tag can itself match by id.
        for (XmlTag tag : expandingTag.getSubTags()) {
            if (cleaned.equals(tag.getAttributeValue("id"))) {
                return tag;
            }
            if (tag.getName().equals("accessControl")) {
                XmlTag[] subTags = tag.getSubTags();
                for (XmlTag subTag : subTags) {
                    if (cleaned.equals(subTag.getAttributeValue("id"))) {
                        return subTag;
                    }
                }
            }
        }
        return null;
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        List<Object> result = new ArrayList<>();

        // Variants mirror the search order of resolve, so every offered id is one that resolve can
        // reach.
        for (XmlTag tag : expandingTag.getSubTags()) {
            addVariantIfHasId(result, tag);
            if (tag.getName().equals("accessControl")) {
                XmlTag[] subTags = tag.getSubTags();
                for (XmlTag subTag : subTags) {
                    addVariantIfHasId(result, subTag);
                }
            }
        }

        return result.toArray(new Object[]{});
    }

    private void addVariantIfHasId(List<Object> result, XmlTag tag) {
        String id = tag.getAttributeValue("id");
        // Tags with no id or an empty one are left out, since they cannot be referenced.
        if (StringUtils.isNotEmpty(id)) {
            result.add(CubaLookupElements.element(id, tag.getName()));
        }
    }

    @Override
    public boolean isSoft() {
        return StringUtils.isEmpty(expand);
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        // The message shows the raw expand value, not the cleaned form that resolve compares.
        return String.format("There are no subtags with id = \"%s\"", expand);
    }
}
