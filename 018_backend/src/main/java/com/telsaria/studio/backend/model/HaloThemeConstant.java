/*
 * Holds a field name, a style name and a Java comment as plain mutable properties. The two
 * constants hold the property names "fieldName" and "styleName" as strings.
 */
package com.telsaria.studio.backend.model;

public class HaloThemeConstant {

    public final static String FILED_NAME = "fieldName";
    public final static String STYLE_NAME = "styleName";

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
