package com.telsaria.studio.backend.ed;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * Writes an edited entity model back into the source of its class (KtEntityWriter does it for
 * Kotlin entities).
 */
public interface EntityWriter {

    void addSerialVersionUID(PsiClass entityJavaClass);

    void commitEntityToPsi(Entity entity, PsiClass entityJavaClass, boolean toOptimizeImports);

    /**
     * Adds the attribute to the entity class and returns the element written for it, or null.
     */
    @Nullable
    PsiElement addAttribute(Entity entity, PsiClass entityJavaClass, EntityAttribute attribute, int offsetPosition);

    void openEntityClass(PsiClass entityClass);
}
