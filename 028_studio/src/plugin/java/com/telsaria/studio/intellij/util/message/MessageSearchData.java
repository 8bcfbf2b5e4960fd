/*
 * Holds the inputs for one message key lookup: the key, an optional directory to start the search
 * from, and a set of dependencies. The dependencies set is stored by reference, so later changes
 * the caller makes to it stay visible here.
 */
package com.telsaria.studio.intellij.util.message;

import com.intellij.psi.PsiDirectory;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class MessageSearchData {
    public final String key;
    @Nullable
    public final PsiDirectory searchFrom;
    public final Set<Object> dependencies;
    /**
     * Both offsets are -1 when built with the three-argument constructor, which also sets
     * isMainMsg to false.
     */
    public final int keyStart;
    public final int keyEnd;
    public final boolean isMainMsg;

    public MessageSearchData(String key, @Nullable PsiDirectory searchFrom, Set<Object> dependencies) {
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
