/*
 * Safe-delete usage that removes one column from an index annotation when that column's attribute
 * is deleted. The Index model supplies the full attribute list and the unique flag. deleteElement
 * drops the whole annotation when the column was the index's only attribute. Otherwise it edits
 * the columnNames array for unique indexes or rewrites the columnList string for other indexes.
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
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiNameValuePair;
import com.intellij.refactoring.safeDelete.usageInfo.SafeDeleteReferenceSimpleDeleteUsageInfo;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class IndexAttributeUsage extends SafeDeleteReferenceSimpleDeleteUsageInfo {

    /**
     * Column to remove, compared against the index attributes and against columnNames entries.
     */
    private String columnName;

    /**
     * Index model whose attributes decide whether anything remains and, for non-unique indexes,
     * supply the new columnList text.
     */
    private Index index;

    public IndexAttributeUsage(PsiElement element, PsiElement declaration, String columnName, Index index) {
        super(element, declaration, true);
        this.columnName = columnName;
        this.index = index;
    }

    @Override
    public void deleteElement() {
        final PsiElement element = getElement();
        if(element instanceof PsiAnnotation) {
            PsiAnnotation annotation = (PsiAnnotation) element;
            // LinkedHashSet keeps the index's attribute order, so the joined columnList below
            // preserves it; for example, attributes [a, b, c] with columnName b leave [a, c].
            Set<String> remainingAttributes = new LinkedHashSet<>(index.getAttributes());
            remainingAttributes.remove(columnName);
            if(remainingAttributes.isEmpty()) { //delete annotation
                // The enclosing name-value pair is looked up before the annotation is deleted,
                // while the annotation is still in the tree.
                PsiNameValuePair nameValuePair = ProjectParseHelper.getInstance(getProject()).getParentOfType(annotation, PsiNameValuePair.class);
                annotation.delete();
                if(nameValuePair != null) {
                    // Inside an array initializer, the pair is removed only once no other
                    // annotations remain in it.
                    if(nameValuePair.getValue() instanceof PsiArrayInitializerMemberValue) {
                        if (((PsiArrayInitializerMemberValue) nameValuePair.getValue()).getInitializers().length == 0) {
                            nameValuePair.delete();
                        }
                    } else {
                        // A single value without array braces was the deleted annotation itself.
                        nameValuePair.delete();
                    }
                }
            } else {
                if(index.isUnique()) {
                    PsiAnnotationMemberValue attributeValue = annotation.findAttributeValue("columnNames"); //$NON-NLS-1
                    if(attributeValue instanceof PsiArrayInitializerMemberValue) {
                        for(PsiAnnotationMemberValue member : ((PsiArrayInitializerMemberValue) attributeValue).getInitializers()) {
                            final String literal;
                            // String literals are compared by their value, so "a" matches column
                            // a; other expressions fall back to their source text.
                            if(member instanceof PsiLiteralExpression) {
                                literal = String.valueOf(((PsiLiteralExpression) member).getValue());
                            } else {
                                literal = String.valueOf(member.getText());
                            }
                            if(Objects.equals(columnName, literal)) {
                                member.delete();
                            }
                        }
                    }
                } else {
                    PsiAnnotationMemberValue attributeValue = annotation.findAttributeValue("columnList"); //$NON-NLS-1
                    if(attributeValue != null) {
                        // For the example above, this writes the literal "a, c" in place of the
                        // old columnList value.
                        String text = Joiner.on(", ").join(remainingAttributes);
                        PsiExpression expression = JavaPsiFacade.getInstance(getProject())
                                .getElementFactory()
                                .createExpressionFromText("\"" + text + "\"", attributeValue.getParent());
                        attributeValue.replace(expression);
                    }
                }
            }
        }
    }
}
