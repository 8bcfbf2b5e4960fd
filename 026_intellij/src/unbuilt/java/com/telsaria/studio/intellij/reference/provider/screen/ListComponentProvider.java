/*
 * Resolves an id written in an attribute to a tag inside the descriptor's layout element, and
 * offers ids of list components for completion. Both resolve and getVariants start from
 * getLayoutTag, which takes the first layout child of the root tag. A descriptor without a root or
 * without a layout therefore gives null and an empty array. Resolution walks all the layout's
 * descendants and stops at the first tag whose id equals the stored value. Completion gathers only
 * tags whose name is in CubaWindows.LIST_COMPONENT_TAGS.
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
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ListComponentProvider extends PsiReferenceBase<XmlAttributeValue>
                implements EmptyResolveMessageProvider {

    private XmlFile descriptor;
    private String listComponentId;

    public ListComponentProvider(XmlFile descriptor,
                                 String listComponentId,
                                 XmlAttributeValue val) {
        super(val, ElementManipulators.getValueTextRange(val));
        this.descriptor = descriptor;
        this.listComponentId = listComponentId;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        // A blank id is never looked up, so the reference stays unresolved without walking the
        // layout.
        if (StringUtils.isBlank(listComponentId)) {
            return null;
        }

        XmlTag window = getLayoutTag();
        if (window == null) return null;

        // A one-element array lets the lambda hand back its result, because captured locals must
        // be effectively final.
        XmlTag[] searchedComponent = new XmlTag[1];

        XmlUtil.processXmlElementChildren(window, psiElement -> {
            if (!(psiElement instanceof XmlTag)) {
                return true;
            }

            XmlTag tag = (XmlTag) psiElement;
            String id = tag.getAttributeValue("id");
            if (StringUtils.equals(listComponentId, id)) {
                searchedComponent[0] = tag;
                // Returning false stops the traversal, so with duplicate ids the first tag the
                // walk reaches wins.
                return false;
            }

            return true;
        }, true);

        // Still null when no descendant carries the id, which makes the editor show
        // getUnresolvedMessagePattern.
        return searchedComponent[0];
    }

    @Nullable
    private XmlTag getLayoutTag() {
        XmlTag rootTag = descriptor.getRootTag();
        if (rootTag == null) {
            return null;
        }
        return rootTag.findFirstSubTag("layout");
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        XmlTag layoutTag = getLayoutTag();
        if (layoutTag == null) {
            return PsiReference.EMPTY_ARRAY;
        }
        List<LookupElementBuilder> components = new ArrayList<>();
        layoutTag.acceptChildren(new XmlRecursiveElementVisitor() {
            @Override
            public void visitXmlTag(XmlTag tag) {
                // The super call visits nested tags before this one is checked, so deeper
                // components are added ahead of their containers.
                super.visitXmlTag(tag);

                String componentId = tag.getAttributeValue("id");
                String componentName = tag.getName();
                // A tag with a blank id is skipped even if its name is a list component tag, and
                // an id on any other tag adds nothing.
                if (StringUtils.isNotBlank(componentId) && CubaWindows.LIST_COMPONENT_TAGS.contains(componentName)) {
                    LookupElementBuilder componentLookup = CubaLookupElements.element(componentId, componentName);
                    components.add(componentLookup);
                }
            }
        });
        return components.toArray(new Object[components.size()]);
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        return String.format( "Component with id \"%s\" not found", listComponentId);
    }
}
