/*
 * Offers property names as completion items when the caret is inside a key in a properties file.
 * It takes the key text up to the caret as the prefix and collects every candidate from
 * PropertyCompletionManager over the scope that CubaScopeUtils picks for the property. It then
 * adds each candidate whose matches method accepts that prefix.
 */
package com.telsaria.studio.intellij.completion.property;

import com.telsaria.studio.backend.util.CubaScopeUtils;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.psi.impl.PropertyKeyImpl;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PropertyNameCompletionProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context, @NotNull CompletionResultSet result) {
        PsiElement psiElement = parameters.getPosition();
        if (!(psiElement instanceof PropertyKeyImpl)) {
            return;
        }
        PsiElement parent = psiElement.getParent();
        if (!(parent instanceof IProperty)) {
            return;
        }

        // Caret offset measured from the start of the key. With the caret right after cuba. it is
        // 5, so the prefix is "cuba." and any text after the caret is ignored.
        int caretPos = parameters.getOffset() - psiElement.getTextOffset();
        String prefix = psiElement.getText().substring(0, caretPos);

        List<PropertyInfo> properties = PropertyCompletionManager.getInstance(parent.getProject())
                .gatherAllProperties(CubaScopeUtils.getOptimalSearchScope(parent));

        for (PropertyInfo property : properties) {
            if (property.matches(prefix)) {
                // create(Object) takes the lookup string from toString, which is the full property
                // name.
                result.addElement(LookupElementBuilder.create(property));
            }
        }
    }
}
