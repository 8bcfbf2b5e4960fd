/*
 * Rename processor for variables that RenameUtils accepts; its dialog also comes from RenameUtils.
 * When a field is renamed, the entity's message properties whose keys end with that field name
 * join the same rename as FakeEntityAttributeProperty elements, so the attribute part of each key
 * takes the new name.
 */
package com.telsaria.studio.intellij.refactoring;

import com.telsaria.studio.intellij.util.message.MessageUtils;
import com.intellij.lang.properties.IProperty;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiVariable;
import com.intellij.refactoring.rename.RenameDialog;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RenameEntityAttributeProcessor extends RenamePsiElementProcessor {

    @Override
    public boolean canProcessElement(@NotNull PsiElement element) {
        return element instanceof PsiVariable && RenameUtils.canProcessElement(element);
    }

    @NotNull
    @Override
    public RenameDialog createRenameDialog(@NotNull Project project, @NotNull PsiElement element, @Nullable PsiElement nameSuggestionContext, @Nullable Editor editor) {
        return RenameUtils.createRenameDialog(project, element, nameSuggestionContext, editor);
    }

    @Override
    public void prepareRenaming(@NotNull PsiElement element, @NotNull String newName, @NotNull Map<PsiElement, String> allRenames) {
        // The default preparation runs first; only fields, not locals or parameters, add message
        // properties.
        super.prepareRenaming(element, newName, allRenames);

        if (!(element instanceof PsiField)) {
            return;
        }
        PsiField field = (PsiField) element;
        Collection<IProperty> propertiesToRename = MessageUtils.searchEntityProperties(field.getContainingClass(), false, true);
        // The dot is required, so for field name, Order.name matches but Order.username does not.
        propertiesToRename.stream()
                .filter(p -> p.getName().endsWith("." + field.getName()))
                .map(p -> new FakeEntityAttributeProperty(p, field.getName()))
                .forEach(p -> allRenames.put(p, newName));
    }

}
