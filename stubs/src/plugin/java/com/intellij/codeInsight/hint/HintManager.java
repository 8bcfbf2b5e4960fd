// Stand-in for IntelliJ's com.intellij.codeInsight.hint.HintManager (not in kotlin-compiler): editor hints, which go to the log here.
package com.intellij.codeInsight.hint;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;

import org.jetbrains.annotations.NotNull;

public class HintManager {
    private static final Logger LOG = Logger.getInstance(HintManager.class);
    private static final HintManager INSTANCE = new HintManager();

    public static HintManager getInstance() {
        return INSTANCE;
    }

    public void showInformationHint(@NotNull Editor editor, @NotNull String text) {
        LOG.info(text);
    }
}
