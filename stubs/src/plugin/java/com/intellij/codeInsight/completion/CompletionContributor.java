// Stand-in for IntelliJ's com.intellij.codeInsight.completion.CompletionContributor (not in kotlin-compiler): extend stores (type, pattern, provider); fillCompletionVariants runs the providers whose pattern matches the position.
package com.intellij.codeInsight.completion;

import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class CompletionContributor {
    private static final class Extension {
        final CompletionType type;
        final ElementPattern<? extends PsiElement> place;
        final CompletionProvider<CompletionParameters> provider;

        Extension(CompletionType type, ElementPattern<? extends PsiElement> place,
                  CompletionProvider<CompletionParameters> provider) {
            this.type = type;
            this.place = place;
            this.provider = provider;
        }
    }

    private final List<Extension> extensions = new ArrayList<>();

    public final void extend(@Nullable CompletionType type, @NotNull ElementPattern<? extends PsiElement> place,
                             @NotNull CompletionProvider<CompletionParameters> provider) {
        extensions.add(new Extension(type, place, provider));
    }

    public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
        // The result set is not checked for being stopped, unlike IntelliJ, which leaves off once
        // a provider stops it.
        for (Extension extension : extensions) {
            if (extension.type != null && extension.type != parameters.getCompletionType()) {
                continue;
            }
            ProcessingContext context = new ProcessingContext();
            if (extension.place.accepts(parameters.getPosition(), context)) {
                extension.provider.addCompletionVariants(parameters, context, result);
            }
        }
    }
}
