// Stand-in for IntelliJ's com.intellij.ui.TextFieldWithAutoCompletionListProvider (not in
// kotlin-compiler): the variants a TextFieldWithAutoCompletion offers, those whose lookup string starts
// with the typed prefix (ignoring case).
package com.intellij.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.intellij.codeInsight.completion.CompletionParameters;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TextFieldWithAutoCompletionListProvider<T> {
    @NotNull
    protected Collection<T> myVariants;

    protected TextFieldWithAutoCompletionListProvider(@Nullable Collection<T> variants) {
        setItems(variants);
    }

    public void setItems(@Nullable Collection<T> variants) {
        myVariants = variants != null ? new ArrayList<>(variants) : Collections.emptyList();
    }

    @NotNull
    public Collection<T> getItems(String prefix, boolean cached, CompletionParameters parameters) {
        if (prefix == null) {
            return Collections.emptyList();
        }
        List<T> items = new ArrayList<>();
        String lowerPrefix = prefix.toLowerCase();
        for (T variant : myVariants) {
            if (getLookupString(variant).toLowerCase().startsWith(lowerPrefix)) {
                items.add(variant);
            }
        }
        return items;
    }

    @NotNull
    protected abstract String getLookupString(@NotNull T item);
}
