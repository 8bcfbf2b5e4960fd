// Stand-in for IntelliJ's com.intellij.lang.annotation.AnnotationHolder (not in kotlin-compiler): where an annotator creates its annotations.
package com.intellij.lang.annotation;

import com.intellij.openapi.util.TextRange;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AnnotationHolder {
    @NotNull
    Annotation createAnnotation(@NotNull HighlightSeverity severity, @NotNull TextRange range, @Nullable String message);
}
