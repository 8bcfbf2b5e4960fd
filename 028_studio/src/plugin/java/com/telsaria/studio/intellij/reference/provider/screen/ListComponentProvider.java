/*
 * Resolves a component id written in an XML attribute to the tag that carries that id under the
 * descriptor's layout tag. It also offers completion variants: the ids of list-type components
 * found anywhere under layout. The descriptor file and the id are fixed when the reference is
 * built. resolve and getVariants each locate the layout tag again through getLayoutTag on every
 * call.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.completion.CubaLookupElements;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ListComponentProvider extends PsiReferenceBase<XmlAttributeValue> implements EmptyResolveMessageProvider {

    /**
     * File searched for the layout; it is not necessarily re-read from the attribute itself.
     */
    private XmlFile descriptor;
    String listComponentId;

    public ListComponentProvider(XmlFile descriptor, String listComponentId, XmlAttributeValue xmlAttributeValue) {
        // The range covers only the text between the quotes, so renaming or completion touches the
        // id and not the quote marks.
        super(xmlAttributeValue, ElementManipulators.getValueTextRange(xmlAttributeValue));
        this.descriptor = descriptor;
        this.listComponentId = listComponentId;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        // A blank id can never match, so the tree is not walked.
        if (StringUtils.isBlank(listComponentId))
            return null;

        XmlTag layoutTag = getLayoutTag();
        // A descriptor without a root or without a layout tag leaves the reference unresolved.
        if (layoutTag == null)
            return null;

        // One-element array so the anonymous processor can store its match in a local captured by
        // the inner class.
        final XmlTag[] targetTag = new XmlTag[1];

        // The final true makes the walk descend into nested children. Any tag type matches here,
        // unlike getVariants, which lists only list components.
        XmlUtil.processXmlElementChildren(layoutTag, new PsiElementProcessor() {
            @Override
            public boolean execute(@NotNull PsiElement element) {
                if (!(element instanceof XmlTag)) {
                    return true;
                }
                XmlTag tag = (XmlTag) element;

                String idAttr = tag.getAttributeValue("id");
                if (StringUtils.equals(listComponentId, idAttr)) {
                    targetTag[0] = tag;
                    // Returning false stops processing, so the first tag in document order with
                    // the id wins when ids are duplicated.
                    return false;
                } else {
                    return true;
                }
            }
        }, true);

        return targetTag[0];
    }

    @Nullable
    private XmlTag getLayoutTag() {
        XmlTag rootTag = descriptor.getRootTag();
        if (rootTag == null)
            return null;

        // Only the first layout child of the root is searched.
        return rootTag.findFirstSubTag("layout");
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        XmlTag layoutTag = getLayoutTag();
        if (layoutTag == null) {
            return PsiReference.EMPTY_ARRAY;
        }

        final List<Object> lookups = new ArrayList<>();

        // A recursive visitor, so tags nested at any depth under layout are examined.
        layoutTag.acceptChildren(new XmlRecursiveElementVisitor() {
            @Override
            public void visitXmlTag(XmlTag tag) {
                // The super call continues the walk into this tag's children before the tag itself
                // is checked.
                super.visitXmlTag(tag);

                String id = tag.getAttributeValue("id");
                String componentName = tag.getName();

                // Only tags with a non-blank id whose name is one of the list component tags
                // become suggestions.
                if (StringUtils.isNotBlank(id) && CubaWindows.LIST_COMPONENT_TAGS.contains(componentName)) {
                    LookupElementBuilder lookupElement = CubaLookupElements.element(id, componentName);
                    lookups.add(lookupElement);
                }
            }
        });

        return lookups.toArray(new Object[lookups.size()]);
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        // The message names the missing id, for example Component with id "usersTable" not found.
        return String.format("Component with id \"%s\" not found", listComponentId);
    }
}
