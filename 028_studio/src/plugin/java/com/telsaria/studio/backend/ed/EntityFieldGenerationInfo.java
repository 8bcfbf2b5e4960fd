/*
 * Mutable result of generating one entity field: the PsiField plus the method texts, imports and
 * annotations to add with it, exposed as the live collections so callers fill them in place.
 */
package com.telsaria.studio.backend.ed;

import com.intellij.psi.PsiField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntityFieldGenerationInfo {

    private PsiField field;

    private List<String> methodsToInsert = new ArrayList<>();
    /**
     * Insertion order is kept, and a repeated import is stored once.
     */
    private Set<String> importsToInsert = new LinkedHashSet<>();
    Map<String, List<String>> generatedAnnotations = new HashMap<>();

    public PsiField getField() {
        return field;
    }

    public void setField(PsiField field) {
        this.field = field;
    }

    public List<String> getMethodsToInsert() {
        return methodsToInsert;
    }

    public Set<String> getImportsToInsert() {
        return importsToInsert;
    }

    public Map<String, List<String>> getGeneratedAnnotations() {
        return generatedAnnotations;
    }
}
