/*
 * Lists the template kinds. Each one carries the directory name that
 * ProjectTemplate.resolveTemplateDir adds under the templates folder.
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
