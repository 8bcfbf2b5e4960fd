/*
 * Supplies IntelliJ metadata for an XML tag in a screen descriptor, naming it by its id attribute
 * or, failing that, its property attribute. init must run first, since every other method reads
 * the tag it stores. Renames change only tags that already carry an id, and cached results depend
 * on the project's PSI modification tracker.
 */
package com.telsaria.studio.intellij.psi;

import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.PsiElement;
import com.intellij.psi.meta.PsiWritableMetaData;
import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ScreenDescriptorComponentMetaData implements PsiWritableMetaData {
    private XmlTag myTag;

    @Override
    public PsiElement getDeclaration() {
        return myTag;
    }

    @Override
    public String getName(PsiElement context) {
        return getName();
    }

    @Override
    public String getName() {
        // StringUtils.defaultString gives the id value unless it is null, then the property value;
        // with neither attribute the name is null.
        return StringUtils.defaultString(myTag.getAttributeValue("id"), myTag.getAttributeValue("property"));
    }

    @Override
    public void setName(String name) {
        // A read-only tag, or one named only by property, is left unchanged.
        if (myTag.isWritable() && myTag.getAttribute("id") != null) {
            myTag.setAttribute("id", name);
        }
    }

    @Override
    public void init(PsiElement element) {
        // The platform hands over the element this metadata was registered for, which is expected
        // to be an XML tag.
        assert element instanceof XmlTag;
        myTag = (XmlTag) element;
    }

    @Override
    @NotNull
    public Object[] getDependencies() {
        // Cached metadata is recomputed whenever PSI changes (kotlin-compiler's DumbService has no
        // modification tracker; a PSI change also covers every re-index).
        return new Object[]{PsiModificationTracker.SERVICE.getInstance(myTag.getProject())};
    }
}
