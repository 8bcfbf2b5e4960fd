/*
 * Holds one theme constant: a field name, a style name and Java comment text, all set through
 * setters. FILED_NAME holds "fieldName" and STYLE_NAME holds "styleName", matching the two fields.
 */
package com.telsaria.studio.common.model;

public class HaloThemeConstant {

    public static final String FILED_NAME = "fieldName";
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
