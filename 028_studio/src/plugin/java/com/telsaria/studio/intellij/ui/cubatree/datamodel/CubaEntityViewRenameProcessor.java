/*
 * Lets the IDE's rename refactoring act on XML view definitions. It accepts a view tag, or the
 * value of that tag's name attribute. A tag is redirected to its name value, the platform's XML
 * attribute rename makes the edit, and then the ViewConfig for the file is saved.
 */
package com.telsaria.studio.intellij.ui.cubatree.datamodel;

import com.telsaria.studio.backend.model.ViewConfig;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.XmlPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.rename.RenameXmlAttributeProcessor;
import com.intellij.usageView.UsageInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaEntityViewRenameProcessor extends RenameXmlAttributeProcessor {

    /**
     * Matches any tag named view that carries a name attribute.
     */
    private static final ElementPattern<? extends PsiElement> VIEW_TAG_PATTERN =
            XmlPatterns.xmlTag().withName("view").withAnyAttribute("name");

    /**
     * Matches a name attribute value whose grandparent is such a view tag; the superparent depth
     * of 2 skips the attribute itself to reach the tag.
     */
    private static final ElementPattern<? extends PsiElement> VIEW_NAME_ATTRIBUTE_VALUE_PATTERN =
            XmlPatterns.xmlAttributeValue("name").withSuperParent(2, VIEW_TAG_PATTERN);

    @Override
    public boolean canProcessElement(@NotNull PsiElement element) {
        return VIEW_TAG_PATTERN.accepts(element) || VIEW_NAME_ATTRIBUTE_VALUE_PATTERN.accepts(element);
    }

    @Override
    public void renameElement(@NotNull PsiElement element, @NotNull String newName, @NotNull UsageInfo[] usages, @Nullable RefactoringElementListener listener) {
        // a view tag is renamed through the value of its "name" attribute
        if (element instanceof XmlTag) {
            final XmlAttribute attr = ((XmlTag) element).getAttribute("name");
            element = attr != null ? attr.getValueElement() : null;
        }
        // A tag without a name attribute leaves nothing to rename, so the call returns without
        // editing or saving.
        if (element == null) return;
        // The file is captured before calling super, and getOriginalFile below reaches the
        // physical file when the element lies in a non-physical copy.
        final XmlFile xmlFile = (XmlFile) element.getContainingFile();
        super.renameElement(element, newName, usages, listener);
        if (xmlFile != null) ViewConfig.getInstance((XmlFile) xmlFile.getOriginalFile()).save();
    }

}
