/*
 * Pairs a template value with the file it came from. Both are set only in the constructor, and
 * toString returns the value, so the object displays as that text.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.intellij.openapi.vfs.VirtualFile;

public class HtmlTemplateInfo {

    public static final String VALUE = "value";
    private String value;
    private VirtualFile file;

    public HtmlTemplateInfo(String value, VirtualFile file){
        this.value = value;
        this.file = file;
    }

    public String getValue() {
        return value;
    }

    public VirtualFile getFile() {
        return file;
    }

    public String toString(){
        return value;
    }
}
