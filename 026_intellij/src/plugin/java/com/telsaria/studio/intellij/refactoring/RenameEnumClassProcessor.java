/*
 * Renames the message properties tied to an enum class along with the class. canProcessElement
 * only accepts classes that MetadataUtil reports as enums. prepareRenaming keeps the base Java
 * renames and then finds two groups of properties through MessageUtils: the enum's own keys and
 * its constant keys. Each property is registered in allRenames as a fake PSI element with the new
 * name. When the framework calls setName on those elements, the matching property key is
 * rewritten. The dialog is built by RenameUtils.
 */
package com.telsaria.studio.intellij.refactoring;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.util.message.MessageUtils;
import com.intellij.lang.properties.IProperty;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.FakePsiElement;
import com.intellij.psi.search.SearchScope;
import com.intellij.refactoring.rename.RenameDialog;
import com.intellij.refactoring.rename.RenameJavaClassProcessor;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RenameEnumClassProcessor extends RenameJavaClassProcessor {
    @Override
    public boolean canProcessElement(@NotNull PsiElement element) {
        // The instanceof test comes before the cast, so a non-class element fails the check
        // instead of throwing.
        return super.canProcessElement(element) && element instanceof PsiClass && MetadataUtil.isEnum((PsiClass) element);
    }

    @NotNull
    @Override
    public RenameDialog createRenameDialog(@NotNull Project project, @NotNull PsiElement element, @Nullable PsiElement nameSuggestionContext, @Nullable Editor editor) {
        return RenameUtils.createRenameDialog(project, element, nameSuggestionContext, editor);
    }

    @Override
    public void prepareRenaming(@NotNull PsiElement element, @NotNull String newName, @NotNull Map<PsiElement, String> allRenames, @NotNull SearchScope scope) {
        // Standard Java renames go into allRenames first; the enum property wrappers are added
        // afterwards.
        super.prepareRenaming(element, newName, allRenames, scope);

        // Anonymous classes have no name, so for them no property renames are queued.
        PsiClass pc = (PsiClass) element;
        String name = pc.getName();
        if (name == null) {
            return;
        }

        // The flags switch between the enum's own keys and the keys of its constants.
        Collection<IProperty> classProperties = MessageUtils.searchEnumProperties(pc, true, false);
        Collection<IProperty> constantProperties = MessageUtils.searchEnumProperties(pc, false, true);

        for (IProperty property : classProperties) {
            allRenames.put(new FakeEnumClassProperty(property), newName);
        }

        for (IProperty property : constantProperties) {
            // Each constant wrapper keeps the pre-rename class name so it can later find the part
            // of the key to replace.
            allRenames.put(new FakeEnumConstantProperty(property, name), newName);
        }
    }

    // Renames the message key of the enum class; the value follows if it equals the key
    static class FakeEnumClassProperty extends FakePsiElement {
        private final IProperty property;

        FakeEnumClassProperty(IProperty property) {
            this.property = property;
        }

        @Override
        public PsiElement getParent() {
            // Exposing the real property element as parent ties the fake element to the properties
            // file.
            return property.getPsiElement();
        }

        @Override
        public PsiElement setName(@NotNull String name) {
            // The comparison runs before setName, while the old key is still in place. For
            // example, key and value "Status" renamed to "State" both become "State"; a value of
            // "Order status" is kept.
            if (Objects.equals(property.getValue(), property.getName())) {
                property.setValue(name);
            }

            property.setName(name);
            return this;
        }
    }

    // Replaces the old class name prefix in an enum constant message key
    static class FakeEnumConstantProperty extends FakePsiElement {
        private final IProperty property;
        private final String oldName;

        FakeEnumConstantProperty(IProperty property, String oldName) {
            this.property = property;
            this.oldName = oldName;
        }

        @Override
        public PsiElement getParent() {
            return property.getPsiElement();
        }

        @Override
        public PsiElement setName(@NotNull String name) {
            // For example, key "Status.OPEN" with old name "Status" and new name "State" becomes
            // "State.OPEN"; only the first match changes.
            property.setName(property.getName().replaceFirst(oldName, name));
            return this;
        }
    }
}
