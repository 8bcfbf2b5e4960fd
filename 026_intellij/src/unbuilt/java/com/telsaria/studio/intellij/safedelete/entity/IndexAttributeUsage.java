/*
 * Removes one column from an index annotation when the entity attribute it refers to is
 * safe-deleted. deleteElement acts only when the usage element is an annotation. It first works
 * out the index attributes minus the column. If none remain, it deletes the annotation and
 * possibly its enclosing name-value pair. Otherwise a unique index loses the matching entry of its
 * columnNames array, and any other index gets its columnList string rebuilt from the remaining
 * attributes.
 */
package com.telsaria.studio.intellij.safedelete.entity;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.model.Index;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiArrayInitializerMemberValue;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiNameValuePair;
import com.intellij.refactoring.safeDelete.usageInfo.SafeDeleteReferenceSimpleDeleteUsageInfo;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class IndexAttributeUsage extends SafeDeleteReferenceSimpleDeleteUsageInfo {
    /**
     * The column to remove; it is compared with the index attributes and, for unique indexes, with
     * each columnNames entry.
     */
    private String columnName;
    private Index index;

    public IndexAttributeUsage(PsiElement element, PsiElement referencedElement, String columnName, Index index) {
        super(element, referencedElement, true);
        this.columnName = columnName;
        this.index = index;
    }

    @Override
    public void deleteElement() {
        if (!(getElement() instanceof PsiAnnotation)) return;
        PsiAnnotation annotation = (PsiAnnotation) getElement();

        // LinkedHashSet keeps the index's attribute order and drops duplicates. For example,
        // attributes [name, code] minus code leave [name], while [code] alone leaves nothing, so
        // the whole annotation is deleted.
        Set<String> remains = new LinkedHashSet<>(index.getAttributes());
        remains.remove(columnName);

        if (remains.isEmpty()) {
            // The pair is looked up before the annotation is deleted, because afterwards the
            // annotation is no longer in the tree to search upward from.
            PsiNameValuePair pair = (PsiNameValuePair) ProjectParseHelper.getParentOfType(annotation, PsiNameValuePair.class);
            annotation.delete();

            // The pair is removed only if deleting the annotation left its array value empty or no value.
            boolean isArray = pair
                    != null && pair.getValue() instanceof PsiArrayInitializerMemberValue
                    && ((PsiArrayInitializerMemberValue) pair.getValue()).getInitializers().length == 0;

            if (isArray) {
                pair.delete();
            } else if (pair != null && pair.getValue() == null) {
                // A single value without array braces was the deleted annotation itself.
                pair.delete();
            }
        } else {
            if (index.isUnique()) {
                PsiAnnotationMemberValue value = annotation.findAttributeValue("columnNames");
                if (value instanceof PsiArrayInitializerMemberValue) {
                    // Literal entries are compared by their value and other entries by their
                    // source text, so a constant reference matches only when its text equals the
                    // column name.
                    for (PsiAnnotationMemberValue memberValue : ((PsiArrayInitializerMemberValue) value).getInitializers()) {
                        String colName;
                        if (memberValue instanceof PsiLiteralExpression) {
                            colName = String.valueOf(((PsiLiteralExpression) memberValue).getValue());
                        } else {
                            colName = String.valueOf(memberValue.getText());
                        }

                        if (Objects.equals(columnName, colName)) {
                            memberValue.delete();
                        }
                    }
                }
            } else {
                PsiAnnotationMemberValue value = annotation.findAttributeValue("columnList");
                if (value != null) {
                    // For example, remaining [name, code] become the single string literal "name,
                    // code", which replaces the whole columnList value.
                    String newValue = Joiner.on(", ").join(remains);
                    value.replace(JavaPsiFacade.getInstance(getProject())
                            .getElementFactory()
                            .createExpressionFromText('"' + newValue + '"', value.getParent()));
                }
            }
        }
    }
}
