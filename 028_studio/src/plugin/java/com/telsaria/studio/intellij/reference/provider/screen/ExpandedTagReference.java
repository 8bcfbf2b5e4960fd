/*
 * Links an attribute value holding an id to a child tag of the tag that contains it. Resolving and
 * completion both look at direct child tags and, under any child named "accessControl", at that
 * child's own children. The stored value is passed through WindowDescriptorService.cleanExpand
 * before being compared with the "id" attributes.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.intellij.completion.CubaLookupElements;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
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

    /**
     * The tag whose children (and the children of its accessControl child) are the candidate
     * targets.
     */
    private XmlTag expandingTag;
    private String expand;

    public ExpandedTagReference(XmlTag xmlTag, @Nullable String expand, XmlAttributeValue element) {
        super(element, ElementManipulators.getValueTextRange(element));
        this.expandingTag = xmlTag;
        this.expand = expand;
    }

    @Override
    @Nullable
    public PsiElement resolve() {
        if (StringUtils.isEmpty(expand)) {
            return null;
        }
        WindowDescriptorService service = WindowDescriptorService.getInstance(myElement.getProject());
        // The raw value is normalised before comparison; the comparison itself is exact and
        // case-sensitive.
        String expandValue = service.cleanExpand(expand);
        // The search runs in document order, so when ids repeat, the first matching tag wins; a
        // direct child is checked before the contents of an accessControl tag.
        for (XmlTag tag: expandingTag.getSubTags()) {
            if (expandValue.equals(tag.getAttributeValue("id"))) {
                return tag;
            }
            if (tag.getName().equals("accessControl")) {
                XmlTag[] accessControlTags = tag.getSubTags();
                for (XmlTag accessControlTag: accessControlTags) {
                    if (expandValue.equals(accessControlTag.getAttributeValue("id"))) {
                        return accessControlTag;
                    }
                }
            }
        }
        return null;
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        List<Object> variants = new ArrayList<>();
        for (XmlTag tag: expandingTag.getSubTags()) {
            addVariantIfHasId(variants, tag);
            if (tag.getName().equals("accessControl")) {
                XmlTag[] accessControlTags = tag.getSubTags();
                for (XmlTag accessControlTag: accessControlTags) {
                    addVariantIfHasId(variants, accessControlTag);
                }
            }
        }
        return variants.toArray(new Object[variants.size()]);
    }

    /**
     * Tags with no id or an empty id are skipped; each lookup shows the id with the tag name as
     * its type text.
     */
    private void addVariantIfHasId(List<Object> variants, XmlTag tag) {

        String id = tag.getAttributeValue("id");
        if (StringUtils.isNotEmpty(id)) {
            variants.add(CubaLookupElements.element(id, tag.getName()));
        }
    }

    /**
     * Only an empty value is soft; any non-empty value that does not resolve is reported with the
     * message below.
     */
    @Override
    public boolean isSoft() {
        return StringUtils.isEmpty(expand);
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        return String.format("There are no subtags with id = \"%s\"", expand);
    }
}
