/*
 * Mutable bean holding a field name, a style name and a Java comment. FIELD_NAME and STYLE_NAME
 * give two of the property names as strings. There is only the default constructor, so every field
 * starts null.
 */
package com.telsaria.studio.backend.model;

public class HaloThemeConstant {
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
