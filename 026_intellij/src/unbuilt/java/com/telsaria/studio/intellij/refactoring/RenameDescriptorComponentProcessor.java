/*
 * Rename processor for XML tags in window descriptor files. Renaming such a tag follows the
 * references of its id attribute. Each resolved field in a screen controller joins the same
 * rename, or the element from NamedAnnotationFakeElementFactory when that factory returns one. The
 * dialog suggests a name only for quoted literals.
 */
package com.telsaria.studio.intellij.refactoring;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiNameHelper;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.refactoring.rename.RenameDialog;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.util.ArrayUtilRt;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RenameDescriptorComponentProcessor extends RenamePsiElementProcessor {

    @Override
    public boolean canProcessElement(@NotNull PsiElement psiElement) {
        return psiElement instanceof XmlTag && CubaWindows.isWindowDescriptor((PsiElement) psiElement.getContainingFile());
    }

    @Override
    public void prepareRenaming(@NotNull PsiElement element, @NotNull String newName, @NotNull Map<PsiElement, String> allRenames) {
        super.prepareRenaming(element, newName, allRenames);
        XmlAttribute idAttribute = ((XmlTag) element).getAttribute("id");
        // A tag with no id, or an id with no value element, has nothing to follow, so only the
        // default renaming applies.
        if (idAttribute == null) {
            return;
        }
        XmlAttributeValue valueElement = idAttribute.getValueElement();
        if (valueElement == null) {
            return;
        }

        for (PsiReference reference : valueElement.getReferences()) {
            PsiElement resolvedRef = reference.resolve();
            // Only fields in screen controller files are renamed; references that resolve to
            // anything else, or to nothing, are ignored.
            if (resolvedRef instanceof PsiField
                    && CubaWindows.isScreenController(resolvedRef.getContainingFile())) {
                PsiElement namedElement = NamedAnnotationFakeElementFactory.tryCreateElement(resolvedRef);
                if (namedElement != null) {
                    allRenames.put(namedElement, newName);
                } else {
                    allRenames.put(resolvedRef, newName);
                }
            }
        }
    }

    @NotNull
    @Override
    public RenameDialog createRenameDialog(@NotNull Project project, @NotNull PsiElement element, @Nullable PsiElement nameSuggestionContext, @Nullable Editor editor) {

        final PsiNameHelper nameHelper = PsiNameHelper.getInstance(project);
        return new RenameDialog(project, element, nameSuggestionContext, editor) {
            @NotNull
            @Override
            public String[] getSuggestedNames() {
                String text = getOriginalName().trim();
                // A length above 2 leaves at least one character between the quotes; e.g. "okBtn"
                // suggests itself with its quotes, while "" or "ok btn" suggests nothing.
                if (text.length() > 2 && text.startsWith("\"") && text.endsWith("\"")) { // it is literal string
                    String name = text.substring(1, text.length() - 1);
                    if (nameHelper.isIdentifier(name)) {
                        return new String[]{ "\"" + name + "\""};
                    }
                }
                return ArrayUtilRt.EMPTY_STRING_ARRAY;
            }
        };
    }
}
