// Stand-in for IntelliJ's com.intellij.lang.annotation.Annotation (not in kotlin-compiler): what an annotator made: range, severity, message, text attributes and the fixes registered on it.
package com.intellij.lang.annotation;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.TextRange;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps an annotator's range, severity and message, an optional attributes key and its registered
 * fixes; IntelliJ's constructor takes start and end offsets and a tooltip, not a TextRange.
 */
public final class Annotation {
    /** One fix registered on the annotation, with the range and problem it applies to. */
    public static final class QuickFixInfo {
        public final LocalQuickFix quickFix;
        public final TextRange textRange;
        public final HighlightDisplayKey key;
        public final ProblemDescriptor problemDescriptor;

        QuickFixInfo(LocalQuickFix quickFix, TextRange textRange, HighlightDisplayKey key, ProblemDescriptor descriptor) {
            this.quickFix = quickFix;
            this.textRange = textRange;
            this.key = key;
            this.problemDescriptor = descriptor;
        }
    }

    private final TextRange myRange;
    private final HighlightSeverity mySeverity;
    private final String myMessage;
    private final List<QuickFixInfo> myQuickFixes = new ArrayList<>();
    private TextAttributesKey myEnforcedAttributesKey;

    public Annotation(@NotNull TextRange range, @NotNull HighlightSeverity severity, @Nullable String message) {
        myRange = range;
        mySeverity = severity;
        myMessage = message;
    }

    public void registerFix(@NotNull LocalQuickFix fix, @Nullable TextRange range, @Nullable HighlightDisplayKey key,
                            @NotNull ProblemDescriptor problemDescriptor) {
        myQuickFixes.add(new QuickFixInfo(fix, range == null ? myRange : range, key, problemDescriptor));
    }

    public void setTextAttributes(@Nullable TextAttributesKey enforcedAttributes) {
        myEnforcedAttributesKey = enforcedAttributes;
    }

    @Nullable
    public TextAttributesKey getTextAttributes() {
        return myEnforcedAttributesKey;
    }

    @NotNull
    public TextRange getTextRange() {
        return myRange;
    }

    @NotNull
    public HighlightSeverity getSeverity() {
        return mySeverity;
    }

    @Nullable
    public String getMessage() {
        return myMessage;
    }

    /**
     * Empty, not null as in IntelliJ, when no fix was registered.
     */
    @NotNull
    public List<QuickFixInfo> getQuickFixes() {
        return myQuickFixes;
    }

    @Override
    public String toString() {
        return mySeverity + " " + myRange + ": " + myMessage;
    }
}
