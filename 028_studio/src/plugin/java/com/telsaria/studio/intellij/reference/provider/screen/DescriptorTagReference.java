/*
 * Resolves an attribute value to the component in the same screen descriptor whose id equals the
 * value, and supplies completion variants from the ids found there. Both resolve and getVariants
 * search only the descendants of the first layout element under the root tag, walking them with a
 * PsiElementProcessor visitor. FindTagByIdVisitor stops at the first match, while
 * CollectTagsVisitor gathers every id-bearing tag except column and field.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.intellij.completion.CubaLookupElements;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.util.XmlUtil;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DescriptorTagReference extends PsiReferenceBase<XmlAttributeValue> implements EmptyResolveMessageProvider {

    private XmlFile descriptor;
    private String tagId;

    public DescriptorTagReference(XmlFile descriptor, @Nullable String tagId, XmlAttributeValue value) {
        // The range from ElementManipulators spans the value inside its quotes, so highlighting
        // and renaming act on the id text alone.
        super(value, ElementManipulators.getValueTextRange(value));
        this.descriptor = descriptor;
        this.tagId = tagId;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        // Null or empty ids resolve to nothing; together with isSoft this keeps blank values from
        // being flagged.
        if (StringUtils.isEmpty(tagId)) {
            return null;
        }

        XmlTag rootTag = descriptor.getRootTag();
        if (rootTag == null) {
            return null;
        }

        // Only the first layout child of the root is searched, so ids declared elsewhere in the
        // descriptor never resolve.
        final XmlTag layoutTag = rootTag.findFirstSubTag("layout");
        if (layoutTag == null) {
            return null;
        }

        FindTagByIdVisitor visitor = new FindTagByIdVisitor(tagId);
        // The true flag makes the walk visit nested descendants rather than only direct children,
        // and the walk ends early once the visitor returns false.
        XmlUtil.processXmlElementChildren(layoutTag, visitor, true);
        return visitor.getFoundTag();
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        XmlTag rootTag = descriptor.getRootTag();
        if (rootTag == null) {
            return PsiReference.EMPTY_ARRAY;
        }
        final XmlTag layoutTag = rootTag.findFirstSubTag("layout");
        if (layoutTag == null) {
            return PsiReference.EMPTY_ARRAY;
        }

        CollectTagsVisitor visitor = new CollectTagsVisitor();
        XmlUtil.processXmlElementChildren(layoutTag, visitor, true);
        Set<DescriptorElement> tagIds = visitor.getTagIds();

        // Each collected tag becomes a lookup element built from its id and tag name, in HashSet
        // iteration order rather than document order.
        Object[] variants = new Object[tagIds.size()];
        int i = 0;
        for (DescriptorElement tag : tagIds) {
            variants[i] = CubaLookupElements.element(tag.id, tag.tagName);
            i++;
        }
        return variants;
    }

    @Override
    public boolean isSoft() {
        // An empty id gives a soft reference that is not reported when unresolved; a non-empty id
        // that fails to resolve is reported with the message below.
        return StringUtils.isEmpty(tagId);
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        // For example, a tagId of okBtn yields: Component with id "okBtn" not found.
        return String.format("Component with id \"%s\" not found", tagId);
    }

    private class CollectTagsVisitor implements PsiElementProcessor {

        private Set<DescriptorElement> tagIds;

        private CollectTagsVisitor() {
            this.tagIds = new HashSet<>();
        }

        @Override
        public boolean execute(@NotNull PsiElement element) {
            if (!(element instanceof XmlTag)) {
                return true;
            }

            XmlTag tag = (XmlTag) element;
            String idAttribute = tag.getAttributeValue("id");
            // Tags with a missing or empty id add nothing, but the walk still continues into their
            // children.
            if(StringUtils.isNotEmpty(idAttribute)) {
                String tagName = tag.getName();
                // column and field ids are not offered as variants
                if("column".equals(tagName) || "field".equals(tagName)) {
                    return true;
                }
                tagIds.add(new DescriptorElement(tagName, idAttribute));
            }
            return true;
        }

        final Set<DescriptorElement> getTagIds() {
            return tagIds;
        }
    }

    /**
     * Pairs an id with the name of the tag that declared it, so completion can show both.
     */
    public static class DescriptorElement {

        public final String tagName;
        public final String id;

        public DescriptorElement(String tagName, String id) {
            this.tagName = tagName;
            this.id = id;
        }
    }

    private class FindTagByIdVisitor implements PsiElementProcessor {

        private final String tagId;
        private PsiElement foundTag;

        public FindTagByIdVisitor(String tagId) {
            this.tagId = tagId;
        }

        public PsiElement getFoundTag() {
            return foundTag;
        }

        @Override
        public boolean execute(@NotNull PsiElement element) {
            if (!(element instanceof XmlTag)) {
                return true;
            }

            XmlTag tag = (XmlTag) element;
            String idAttribute = tag.getAttributeValue("id");
            // tagId is non-empty here because resolve returns early otherwise; returning false
            // stops the walk, so the first matching tag in traversal order wins.
            if(tagId.equals(idAttribute)) {
                foundTag = tag;
                return false;
            }

            return true;
        }
    }
}
