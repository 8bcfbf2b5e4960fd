/*
 * Immutable carrier for a message lookup: the key, optional offsets of the key in its source text,
 * the directory to start searching from, a dependency set and whether the key is a main-message
 * one.
 */
package com.telsaria.studio.backend.util.message;

import com.intellij.psi.PsiDirectory;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class MessageSearchData {
    public final String key;
    public final int keyStart;
    public final int keyEnd;
    @Nullable
    public final PsiDirectory searchFrom;
    public final Set<Object> dependencies;
    public final boolean isMainMsg;

    public MessageSearchData(String key, @Nullable PsiDirectory searchFrom, Set<Object> dependencies) {
        // Offsets of -1 mark an unknown key position, and isMainMsg defaults to false.
        this(key, searchFrom, dependencies, -1, -1, false);
    }

    public MessageSearchData(String key, @Nullable PsiDirectory searchFrom, Set<Object> dependencies, int keyStart, int keyEnd, boolean isMainMsg) {
        this.key = key;
        this.searchFrom = searchFrom;
        this.dependencies = dependencies;
        this.keyStart = keyStart;
        this.keyEnd = keyEnd;
        this.isMainMsg = isMainMsg;
    }
}
