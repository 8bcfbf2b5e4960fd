/*
 * Names the template kinds and maps each one to the directory name under which its templates are
 * resolved.
 */
package com.telsaria.studio.common.model;

public enum TemplateType {
    SCREEN("screen"),
    POLYMER_COMPONENT("polymer");

    private String templateDirName;

    TemplateType(String templateDirName) {
        this.templateDirName = templateDirName;
    }

    public String getTemplateDirName() {
        return templateDirName;
    }
}
