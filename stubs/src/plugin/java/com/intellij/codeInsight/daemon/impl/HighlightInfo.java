// Stand-in for IntelliJ's com.intellij.codeInsight.daemon.impl.HighlightInfo (not in kotlin-compiler): only its IntentionActionDescriptor, an intention with its options.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.intention.IntentionAction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public class HighlightInfo {
    public static class IntentionActionDescriptor {
        private final IntentionAction myAction;
        private final List<IntentionAction> myOptions;

        public IntentionActionDescriptor(@NotNull IntentionAction action, @Nullable List<IntentionAction> options) {
            myAction = action;
            myOptions = options;
        }

        @NotNull
        public IntentionAction getAction() {
            return myAction;
        }

        /**
         * This returns the list given to the constructor as is, possibly null, unlike IntelliJ,
         * whose getOptions takes an element and editor and may add options of its own.
         */
        @Nullable
        public List<IntentionAction> getOptions() {
            return myOptions;
        }
    }
}
