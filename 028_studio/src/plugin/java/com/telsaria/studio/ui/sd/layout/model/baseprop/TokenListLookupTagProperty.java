/*
 * Default helpers for properties kept under a child 'lookup' tag. One finds the tag and may return
 * null; the other finds it or creates it, so a writer always gets a tag.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.Nullable;

public interface TokenListLookupTagProperty {
    String LOOKUP = "lookup";

    @Nullable
    default XmlTag getLookupElement(XmlTag tag){
        return tag.findFirstSubTag(LOOKUP);
    }

    @Nonnull
    default XmlTag getLookupElementNN(XmlTag tag){
        XmlTag lookupTag = tag.findFirstSubTag(LOOKUP);
        if (lookupTag == null) {
            lookupTag = CubaXmlUtil.addSubTag(tag, LOOKUP);
        }
        return lookupTag;
    }
}
