package com.telsaria.studio.backend.ed;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiJavaFile;
import org.jetbrains.kotlin.asJava.classes.KtLightClass;
import org.jetbrains.kotlin.psi.KtFile;

import org.jetbrains.annotations.Nullable;

/**
 * Writes an edited entity model back into the source of its class (KtEntityWriter does it for
 * Kotlin entities, EntityParser for Java entities).
 */
public interface EntityWriter {

    /**
     * The writer for the language of the element's source (an entity class or its file): KtEntityWriter
     * for Kotlin, EntityParser for Java, null where no writer of this version handles the source.
     */
    @Nullable
    static EntityWriter getInstance(PsiElement element) {
        if (element instanceof KtLightClass || element.getContainingFile() instanceof KtFile) {
            return KtEntityWriter.getInstance(element.getProject());
        }
        if (element.getContainingFile() instanceof PsiJavaFile) {
            return EntityParser.getInstance(element.getProject());
        }
        return null;
    }

    void addSerialVersionUID(PsiClass entityJavaClass);

    void commitEntityToPsi(Entity entity, PsiClass entityJavaClass, boolean toOptimizeImports);

    default void commitEntityToPsi(Entity entity, PsiClass entityJavaClass) {
        commitEntityToPsi(entity, entityJavaClass, true);
    }

    /**
     * Adds the attribute to the entity class and returns the element written for it, or null.
     */
    @Nullable
    PsiElement addAttribute(Entity entity, PsiClass entityJavaClass, EntityAttribute attribute, int offsetPosition);

    void openEntityClass(PsiClass entityClass);
}
