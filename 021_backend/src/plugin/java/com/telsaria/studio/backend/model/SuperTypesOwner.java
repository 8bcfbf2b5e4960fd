/*
 * Exposes the supertypes of an element as an array of PsiType.
 */
package com.telsaria.studio.backend.model;

import com.intellij.psi.PsiType;

public interface SuperTypesOwner {
    PsiType[] getSuperTypes();
}
