/*
 * Renames a controller field that ControllerUtil maps to a component id. It also adds the matching
 * element in each corresponding window descriptor to the same rename, under the new name. For
 * fields annotated with javax.inject.Named, only the base member rename is prepared.
 */
package com.telsaria.studio.intellij.refactoring;

import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.util.ControllerUtil;
import com.telsaria.studio.intellij.util.WindowDescriptorElementSearch;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.refactoring.rename.RenameJavaMemberProcessor;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class RenameControllerInjectedFieldProcessor extends RenameJavaMemberProcessor {

    private final WindowDescriptorElementSearch elementSearch = new WindowDescriptorElementSearch();

    @Override
    public boolean canProcessElement(@NotNull PsiElement element) {
        // A field qualifies only when ControllerUtil finds a component id for it.
        return element instanceof PsiField && ControllerUtil.getComponentId((PsiField) element) != null;
    }

    @Override
    public void prepareRenaming(@NotNull PsiElement element, @NotNull String newName, @NotNull Map<PsiElement, String> allRenames) {
        super.prepareRenaming(element, newName, allRenames);
        // For a Named field the descriptors are not searched, leaving only the renames the base
        // class added.
        if (((PsiField) element).hasAnnotation("javax.inject.Named")) return;

        String componentId = ControllerUtil.getComponentId((PsiField) element);
        InjectableObject.Type injectableType = ControllerUtil.getInjectableType(((PsiField) element));

        WindowDescriptorService.getInstance(element.getProject()).findCorrespondingDescriptors(
                ((PsiField) element).getContainingClass(), file -> {
                    // The element is looked up by the field's component id and injectable type and
                    // mapped to the new name. The callback returns true for every descriptor file.
                    PsiElement componentElement = elementSearch.findReferencedElement(componentId, injectableType, file);
                    allRenames.put(componentElement, newName);
                    return true;
                });
    }
}
