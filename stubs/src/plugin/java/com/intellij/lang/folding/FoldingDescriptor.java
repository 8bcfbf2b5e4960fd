// Stand-in for IntelliJ's com.intellij.lang.folding.FoldingDescriptor (not in kotlin-compiler): a folding region a folding builder found: its node, range, group, placeholder and dependencies.
package com.intellij.lang.folding;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.FoldingGroup;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.Set;

/**
 * Keeps whatever it is given; IntelliJ's constructors also assert that the text range is not
 * empty, which none here checks.
 */
public class FoldingDescriptor {
    public static final FoldingDescriptor[] EMPTY = new FoldingDescriptor[0];

    private final ASTNode myElement;
    private final TextRange myRange;
    private final FoldingGroup myGroup;
    private final Set<Object> myDependencies;
    private final String myPlaceholderText;
    private final Boolean myCollapsedByDefault;

    public FoldingDescriptor(@NotNull PsiElement element, @NotNull TextRange range) {
        this(element.getNode(), range, null);
    }

    public FoldingDescriptor(@NotNull ASTNode node, @NotNull TextRange range, @Nullable FoldingGroup group) {
        this(node, range, group, Collections.emptySet());
    }

    public FoldingDescriptor(@NotNull ASTNode node, @NotNull TextRange range, @Nullable FoldingGroup group,
                             @NotNull Set<Object> dependencies) {
        this(node, range, group, null, null, dependencies);
    }

    public FoldingDescriptor(@NotNull ASTNode node, @NotNull TextRange range, @Nullable FoldingGroup group,
                             @Nullable String placeholderText, @Nullable Boolean collapsedByDefault,
                             @NotNull Set<Object> dependencies) {
        myElement = node;
        myRange = range;
        myGroup = group;
        myPlaceholderText = placeholderText;
        myCollapsedByDefault = collapsedByDefault;
        myDependencies = dependencies;
    }

    @NotNull
    public ASTNode getElement() {
        return myElement;
    }

    @NotNull
    public TextRange getRange() {
        return myRange;
    }

    @Nullable
    public FoldingGroup getGroup() {
        return myGroup;
    }

    @Nullable
    public String getPlaceholderText() {
        return myPlaceholderText;
    }

    @Nullable
    public Boolean isCollapsedByDefault() {
        return myCollapsedByDefault;
    }

    @NotNull
    public Set<Object> getDependencies() {
        return myDependencies;
    }
}
