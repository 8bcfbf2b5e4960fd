/*
 * Describes a file made from a template: a fixed name and extension, plus a mutable template file
 * name, source text and group. The name and extension together build the target path, and the same
 * extension joined to the template name gives the template file name.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import java.nio.file.Path;

public class FileTemplate {
    private final String name;
    private final String fileExt;
    private String templateFileName;
    private String sourceCode;
    private String group;

    /**
     * Copies all five fields from the given template into a new instance.
     */
    public FileTemplate(FileTemplate template) {
        this.name = template.getName();
        this.templateFileName = template.getTemplateFileName();
        this.sourceCode = template.getSourceCode();
        this.fileExt = template.getFileExt();
        this.group = template.getGroup();
    }

    public FileTemplate(String name, String fileExt) {
        this.name = name;
        this.fileExt = fileExt;
    }

    /**
     * Joins name, a dot and the extension, then resolves that against the given directory, so name
     * "web/index" with extension "xml" under dir gives dir/web/index.xml.
     */
    public Path resolvePath(Path path) {
        return path.resolve(name + "." + fileExt);
    }

    /**
     * Uses plain string concatenation, so an unset template name shows up as the text "null", as
     * in "null.xml".
     */
    public String getTemplateFileNameWithExt() {
        return templateFileName + "." + fileExt;
    }

    public String getName() {
        return name;
    }

    /**
     * Keeps the text after the last slash: "web/index" gives "index", a name without a slash is
     * returned whole because lastIndexOf gives -1, and a null name gives an empty string.
     */
    public String getNameLastPart() {
        String value = Strings.nullToEmpty(name);
        return value.substring(value.lastIndexOf("/") + 1);
    }

    public String getFileExt() {
        return fileExt;
    }

    public String getTemplateFileName() {
        return templateFileName;
    }

    public void setTemplateFileName(String templateFileName) {
        this.templateFileName = templateFileName;
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public void setSourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
