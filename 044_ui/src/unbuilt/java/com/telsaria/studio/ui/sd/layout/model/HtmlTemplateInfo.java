/*
 * Read-only holder pairing a template value string with the VirtualFile it belongs to, plus the
 * constant key name "value".
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.intellij.openapi.vfs.VirtualFile;

public class HtmlTemplateInfo {
    public static final String VALUE = "value";

    private String value;
    private VirtualFile file;
    public HtmlTemplateInfo(String value, VirtualFile file) {
        this.value = value;
        this.file = file;
    }

    public String getValue() {
        return value;
    }

    public VirtualFile getFile() {
        return file;
    }
}
