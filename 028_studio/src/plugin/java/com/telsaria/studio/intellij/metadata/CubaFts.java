/*
 * Answers whether a PSI element sits in an XML file whose root tag is named fts-config, using one
 * static check with no shared state.
 */
package com.telsaria.studio.intellij.metadata;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

/**
 * Recognises the full-text search config files (fts-config) by their root tag.
 */
public class CubaFts {

    private static final String ROOT_TAG = "fts-config";

    @Contract("null -> false")
    public static boolean isFtsFile(@Nullable PsiElement element) {
        // A null element, or one whose containing file is not XML, gives false.
        PsiFile file = element == null ? null : element.getContainingFile();
        if (!(file instanceof XmlFile)) {
            return false;
        }
        XmlTag rootTag = ((XmlFile) file).getRootTag();
        // A file with no root tag, such as an empty one, is not recognised, and the name must
        // match exactly, case included.
        return rootTag != null && ROOT_TAG.equals(rootTag.getName());
    }
}
