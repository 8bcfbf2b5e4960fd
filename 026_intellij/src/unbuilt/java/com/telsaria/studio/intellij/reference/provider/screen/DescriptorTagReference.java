/*
 * Resolves a component id held in an XML element to the tag carrying that id inside the `layout`
 * section of a given descriptor file, and offers the ids found there as completion variants. Both
 * resolve and getVariants start from the root tag's first `layout` child and return nothing when
 * the root or that child is missing. resolve hands the id to a visitor and returns what it found,
 * while getVariants turns each collected entry's id and tag name into a lookup element. An empty
 * id makes the reference soft, so it is never reported as unresolved.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.intellij.completion.CubaLookupElements;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.util.XmlUtil;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DescriptorTagReference extends PsiReferenceBase<PsiElement> implements EmptyResolveMessageProvider {

    private XmlFile descriptor;
    private String tagId;

    public DescriptorTagReference(XmlFile descriptor, @Nullable String tagId, PsiElement element) {
        // The range is the element's value range from its manipulator, so the reference covers
        // only the value text and not any surrounding quotes.
        super(element, ElementManipulators.getValueTextRange(element));
        this.descriptor = descriptor;
        this.tagId = tagId;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        // A null or empty id resolves to nothing; isSoft returns true in that case, so no error is
        // shown.
        if (StringUtils.isEmpty(tagId)) return null;

        XmlTag root = descriptor.getRootTag();
        if (root == null) return null;
        XmlTag layout = root.findFirstSubTag("layout");
        if (layout == null) return null;

        FindTagByIdVisitor fvt = new FindTagByIdVisitor(tagId);
        // The deep flag is set, so tags nested inside containers are visited, not only the direct
        // children of `layout`.
        XmlUtil.processXmlElementChildren(layout, fvt, true);
        return fvt.getFoundTag();
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        XmlTag root = descriptor.getRootTag();
        if (root == null) return PsiReference.EMPTY_ARRAY;
        XmlTag layout = root.findFirstSubTag("layout");
        if (layout == null) return PsiReference.EMPTY_ARRAY;

        CollectTagsVisitor ctv = new CollectTagsVisitor();
        XmlUtil.processXmlElementChildren(layout, ctv, true);
        Object[] ids = new Object[ctv.getTagIds().size()];
        int i = 0;
        for (DescriptorElement element : ctv.getTagIds()) {
            ids[i] = CubaLookupElements.element(element.id, element.tagName);
            i++;
        }
        return ids;
    }

    @Override
    public boolean isSoft() {
        // Only a missing id is soft; a non-empty id that fails to resolve is highlighted with the
        // message below.
        return StringUtils.isEmpty(tagId);
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        return String.format("Component with id \"%s\" not found", tagId);
    }
}
