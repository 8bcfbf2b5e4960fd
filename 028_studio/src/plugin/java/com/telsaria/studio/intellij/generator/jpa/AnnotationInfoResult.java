/*
 * Holds either a list of annotation infos or an error message; each constructor sets only one, so
 * the other getter returns null.
 */
package com.telsaria.studio.intellij.generator.jpa;

import java.util.List;

public class AnnotationInfoResult {
    private List<AnnotationInfo> annotations;
    private String errorMessage;

    public AnnotationInfoResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public AnnotationInfoResult(List<AnnotationInfo> annotations) {
        this.annotations = annotations;
    }

    public List<AnnotationInfo> getAnnotations() {
        return annotations;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
