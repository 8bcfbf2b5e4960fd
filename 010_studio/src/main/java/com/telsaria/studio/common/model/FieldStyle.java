/*
 * Holds a field name paired with a style name, plus an optional Java comment, as a plain mutable
 * bean with no validation.
 */
package com.telsaria.studio.common.model;

public class FieldStyle {
    /**
     * Key strings equal to the first two property names; javaComment has no such constant.
     */
    public static final String FIELD_NAME = "fieldName";
    public static final String STYLE_NAME = "styleName";

    private String fieldName;
    private String styleName;
    private String javaComment;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getStyleName() {
        return styleName;
    }

    public void setStyleName(String styleName) {
        this.styleName = styleName;
    }

    public String getJavaComment() {
        return javaComment;
    }

    public void setJavaComment(String javaComment) {
        this.javaComment = javaComment;
    }

}
