// Stand-in for IntelliJ's com.intellij.codeInsight.intention.preview.IntentionPreviewInfo (not in kotlin-compiler): what an intention's preview shows; EMPTY shows nothing.
package com.intellij.codeInsight.intention.preview;

public interface IntentionPreviewInfo {
    IntentionPreviewInfo EMPTY = new IntentionPreviewInfo() {
    };
}
