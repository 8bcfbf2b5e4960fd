// Stand-in for IntelliJ's com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl (not in kotlin-compiler): the annotation holder the host hands to annotators; it keeps what they create.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.util.TextRange;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;

public class AnnotationHolderImpl extends ArrayList<Annotation> implements AnnotationHolder {
    @NotNull
    @Override
    public Annotation createAnnotation(@NotNull HighlightSeverity severity, @NotNull TextRange range,
                                       @Nullable String message) {
        Annotation annotation = new Annotation(range, severity, message);
        add(annotation);
        return annotation;
    }
}
