// Stand-in for IntelliJ's com.intellij.codeInsight.daemon.impl.ShowIntentionsPass (not in kotlin-compiler): only its IntentionsInfo, the intentions collected for the caret.
package com.intellij.codeInsight.daemon.impl;

import java.util.ArrayList;
import java.util.List;

public class ShowIntentionsPass {
    public static class IntentionsInfo {
        public final List<HighlightInfo.IntentionActionDescriptor> intentionsToShow = new ArrayList<>();
        public final List<HighlightInfo.IntentionActionDescriptor> notificationActionsToShow = new ArrayList<>();
    }
}
